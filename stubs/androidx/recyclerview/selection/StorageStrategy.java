// Stand-in for androidx.recyclerview:recyclerview-selection's StorageStrategy: writes selection keys to a Bundle.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class StorageStrategy<K> {
    /**
     * The library instead converts a whole Selection to and from its own Bundle.
     */
    abstract void write(Bundle state, String name, Collection<K> keys);

    abstract List<K> read(Bundle state, String name);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            void write(Bundle state, String name, Collection<String> keys) {
                state.putStringArrayList(name, new ArrayList<>(keys));
            }

            @Override
            List<String> read(Bundle state, String name) {
                return state.getStringArrayList(name);
            }
        };
    }
}
