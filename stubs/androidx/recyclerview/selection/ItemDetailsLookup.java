// Stand-in for androidx.recyclerview.selection (recyclerview-selection), which no registry reachable here serves:
// tells SelectionTracker which item (position and key) lies under a touch.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {

    /** The item under the event, or null where there is none. */
    @Nullable
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        /** Null for an item that cannot be selected. */
        @Nullable
        public abstract K getSelectionKey();
    }
}
