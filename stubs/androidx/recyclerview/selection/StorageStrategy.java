// Stand-in for androidx.recyclerview.selection (recyclerview-selection), which no registry reachable here serves:
// names the type of the selection keys (the stand-in keeps the selection in memory only).
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {
    private StorageStrategy() {
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>();
    }
}
