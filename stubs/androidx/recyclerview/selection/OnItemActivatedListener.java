// Stand-in for androidx.recyclerview:recyclerview-selection's OnItemActivatedListener: called on a tap on an item.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public interface OnItemActivatedListener<K> {
    boolean onItemActivated(ItemDetailsLookup.ItemDetails<K> item, MotionEvent e);
}
