package de.ixsatro.ttf

/**
 * Hands the fetched [entry] over to [callback].
 */
suspend fun fetchRunningCallback(
    callback: MainViewModel.RunEntryCallback,
    entry: MainViewModel.RunEntry
) {
    // No dispatcher switch happens here, so the callback runs in the caller's context.
    callback.setData(entry)
}
