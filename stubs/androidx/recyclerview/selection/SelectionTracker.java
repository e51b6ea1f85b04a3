// Stand-in for androidx.recyclerview:recyclerview-selection's SelectionTracker: a key set with observers,
// and a touch listener that reports single taps on items to the OnItemActivatedListener.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectionTracker<K> {
    private final String mSelectionId;
    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;
    private final StorageStrategy<K> mStorage;
    private final SelectionPredicate<K> mPredicate;
    private final Set<K> mSelection = new LinkedHashSet<>();
    private final List<SelectionObserver<? super K>> mObservers = new ArrayList<>();

    private SelectionTracker(Builder<K> builder) {
        mSelectionId = builder.mSelectionId;
        mRecyclerView = builder.mRecyclerView;
        mKeyProvider = builder.mKeyProvider;
        mStorage = builder.mStorage;
        mPredicate = builder.mPredicate;
        // The library also starts a selection on long press and, while one exists, toggles items
        // on tap; this listener never changes the selection and hands every short tap to the
        // OnItemActivatedListener.
        mRecyclerView.addOnItemTouchListener(new TapListener<>(builder.mDetailsLookup, builder.mActivatedListener,
                ViewConfiguration.get(mRecyclerView.getContext()).getScaledTouchSlop()));
    }

    public void addObserver(SelectionObserver<? super K> observer) {
        mObservers.add(observer);
    }

    public boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    public boolean select(K key) {
        if (mSelection.contains(key) || (mPredicate != null && !mPredicate.canSetStateForKey(key, true))) {
            return false;
        }
        if (mPredicate != null && !mPredicate.canSelectMultiple()) {
            for (K old : new ArrayList<>(mSelection)) {
                setState(old, false);
            }
        }
        setState(key, true);
        notifySelectionChanged();
        return true;
    }

    public boolean clearSelection() {
        if (mSelection.isEmpty()) {
            return false;
        }
        for (K key : new ArrayList<>(mSelection)) {
            setState(key, false);
        }
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        mStorage.write(state, stateKey(), mSelection);
    }

    /**
     * The library returns at once on a null Bundle; this stub reads from it without that check.
     */
    public void onRestoreInstanceState(Bundle state) {
        List<K> keys = mStorage.read(state, stateKey());
        if (keys != null) {
            for (K key : keys) {
                select(key);
            }
        }
    }

    private String stateKey() {
        return "androidx.recyclerview.selection:" + mSelectionId;
    }

    private void setState(K key, boolean selected) {
        if (selected) {
            mSelection.add(key);
        } else {
            mSelection.remove(key);
        }
        for (SelectionObserver<? super K> observer : new ArrayList<>(mObservers)) {
            observer.onItemStateChanged(key, selected);
        }
        int position = mKeyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            // The library passes SELECTION_CHANGED_MARKER as a payload here so holders can update
            // in place; this call asks for a full rebind of the item.
            adapter.notifyItemChanged(position);
        }
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<? super K> observer : new ArrayList<>(mObservers)) {
            observer.onSelectionChanged();
        }
    }

    private static final class TapListener<K> implements RecyclerView.OnItemTouchListener {
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final OnItemActivatedListener<K> mActivatedListener;
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;

        TapListener(ItemDetailsLookup<K> detailsLookup, OnItemActivatedListener<K> activatedListener, int touchSlop) {
            mDetailsLookup = detailsLookup;
            mActivatedListener = activatedListener;
            mTouchSlop = touchSlop;
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = e.getX();
                mDownY = e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && mActivatedListener != null
                    && e.getEventTime() - e.getDownTime() < ViewConfiguration.getLongPressTimeout()
                    && Math.abs(e.getX() - mDownX) <= mTouchSlop && Math.abs(e.getY() - mDownY) <= mTouchSlop) {
                ItemDetailsLookup.ItemDetails<K> item = mDetailsLookup.getItemDetails(e);
                if (item != null) {
                    mActivatedListener.onItemActivated(item, e);
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * The library's observer also has onSelectionRefresh and onSelectionRestored, which this stub
     * lacks.
     */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionChanged() {
        }
    }

    /**
     * The library's predicate also has canSetStateAtPosition, which this stub lacks.
     */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final String mSelectionId;
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final StorageStrategy<K> mStorage;
        private SelectionPredicate<K> mPredicate;
        private OnItemActivatedListener<K> mActivatedListener;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            mSelectionId = selectionId;
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
            mStorage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            mPredicate = predicate;
            return this;
        }

        public Builder<K> withOnItemActivatedListener(OnItemActivatedListener<K> listener) {
            mActivatedListener = listener;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(this);
        }
    }
}
