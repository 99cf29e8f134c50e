/*
 * Swaps freshly queried project, template and running cursors into the view model and closes each
 * cursor it replaces. It then empties the cached project and running entries so none from the old
 * cursors remain.
 */
package de.ixsatro.ttf

import android.database.Cursor
import kotlinx.coroutines.CoroutineScope

internal class SortChangedCursorsCoroutine(
        private val viewModel: MainViewModel,
        private val projectC: Cursor,
        private val templateC: Cursor,
        private val runningC: Cursor
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The old cursor must be closed before the field is overwritten, since afterwards it is no
        // longer reachable here; ?. skips the close when none is set yet.
        viewModel.projectCursor?.close()
        viewModel.projectCursor = projectC
        viewModel.templateCursor?.close()
        viewModel.templateCursor = templateC
        viewModel.runningCursor?.close()
        viewModel.runningCursor = runningC
        synchronized(viewModel.projectEntries) { viewModel.projectEntries.clear() }
        synchronized(viewModel.runningEntries) { viewModel.runningEntries.clear() }
    }
}
