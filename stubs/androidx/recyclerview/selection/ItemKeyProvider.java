// Stand-in for androidx.recyclerview:recyclerview-selection's ItemKeyProvider: maps adapter positions to selection keys.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;

    /**
     * Scope is ignored, unlike the library.
     */
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
