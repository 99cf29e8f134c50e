// Stand-in for androidx.recyclerview.selection (recyclerview-selection), which no registry reachable here serves:
// maps the adapter positions of a RecyclerView to the stable keys that SelectionTracker selects.
package androidx.recyclerview.selection;

import androidx.annotation.Nullable;

public abstract class ItemKeyProvider<K> {
    /** Keys and positions are known for every item, laid out or not. */
    public static final int SCOPE_MAPPED = 0;

    protected ItemKeyProvider(int scope) {
    }

    @Nullable
    public abstract K getKey(int position);

    /** The position of the item with this key, or RecyclerView.NO_POSITION. */
    public abstract int getPosition(K key);
}
