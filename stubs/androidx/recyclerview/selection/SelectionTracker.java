// Stand-in for androidx.recyclerview.selection (recyclerview-selection), which no registry reachable here serves:
// keeps the set of selected keys of a RecyclerView's items. select() and a tap on an item change it, as far as
// the SelectionPredicate allows (single selection replaces the old key); observers hear of each change and the
// adapter rebinds the item. A tap first goes to the OnItemActivatedListener, if one is set and takes it.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SelectionTracker<K> {

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(@NonNull K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(@NonNull K key, boolean selected) {
        }
    }

    public interface OnItemActivatedListener<K> {
        /** True when the tap on the item was handled. */
        boolean onItemActivated(@NonNull ItemDetailsLookup.ItemDetails<K> item, @NonNull MotionEvent e);
    }

    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;
    private final ItemDetailsLookup<K> mDetailsLookup;
    private final SelectionPredicate<K> mPredicate;
    private final OnItemActivatedListener<K> mActivatedListener;
    private final Set<K> mSelection = new LinkedHashSet<>();
    private final List<SelectionObserver<K>> mObservers = new ArrayList<>();

    private SelectionTracker(Builder<K> builder) {
        mRecyclerView = builder.mRecyclerView;
        mKeyProvider = builder.mKeyProvider;
        mDetailsLookup = builder.mDetailsLookup;
        mPredicate = builder.mPredicate;
        mActivatedListener = builder.mActivatedListener;
        GestureDetector taps = new GestureDetector(mRecyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(@NonNull MotionEvent e) {
                        onTap(e);
                        return false;
                    }
                });
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
    }

    public void addObserver(SelectionObserver<K> observer) {
        mObservers.add(observer);
    }

    public boolean isSelected(@Nullable K key) {
        return key != null && mSelection.contains(key);
    }

    /** Selects the key if the predicate allows; without multiple selection the old keys are deselected. */
    public boolean select(@NonNull K key) {
        if (mSelection.contains(key) || !mPredicate.canSetStateForKey(key, true)) return false;
        if (!mPredicate.canSelectMultiple()) {
            for (K old : new ArrayList<>(mSelection)) {
                mSelection.remove(old);
                changed(old, false);
            }
        }
        mSelection.add(key);
        changed(key, true);
        return true;
    }

    /** Deselects the key if the predicate allows. */
    public boolean deselect(@NonNull K key) {
        if (!mSelection.contains(key) || !mPredicate.canSetStateForKey(key, false)) return false;
        mSelection.remove(key);
        changed(key, false);
        return true;
    }

    private void changed(K key, boolean selected) {
        for (SelectionObserver<K> observer : mObservers) {
            observer.onItemStateChanged(key, selected);
        }
        int position = mKeyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position);
        }
    }

    private void onTap(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = mDetailsLookup.getItemDetails(e);
        if (item == null) return;
        if (mActivatedListener != null && mActivatedListener.onItemActivated(item, e)) return;
        K key = item.getSelectionKey();
        if (key == null) return;
        boolean next = !mSelection.contains(key);
        if (!mPredicate.canSetStateAtPosition(item.getPosition(), next)) return;
        if (next) {
            select(key);
        } else {
            deselect(key);
        }
    }

    public static final class Builder<K> {
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private SelectionPredicate<K> mPredicate;
        private OnItemActivatedListener<K> mActivatedListener;

        /**
         * This stub ignores selectionId and storage; in the library the storage strategy lets the
         * tracker save and restore its selection with the instance state.
         */
        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                @NonNull StorageStrategy<K> storage) {
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(@NonNull SelectionPredicate<K> predicate) {
            mPredicate = predicate;
            return this;
        }

        public Builder<K> withOnItemActivatedListener(@NonNull OnItemActivatedListener<K> listener) {
            mActivatedListener = listener;
            return this;
        }

        public SelectionTracker<K> build() {
            // This stub throws when no predicate was set; the library's builder instead falls back
            // to a predicate that allows selecting any item.
            if (mPredicate == null) throw new IllegalStateException("a SelectionPredicate is required");
            return new SelectionTracker<>(this);
        }
    }
}
