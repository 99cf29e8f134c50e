/*
 * Sets a project's completion state in the database, then re-sorts the view model's lists with
 * that project's id passed along.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope

internal class MarkProjectCompleteCoroutine(
    private val projectId: Long,
    private val complete: Boolean,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        DB.get().changeTotalProgress(projectId, -1, complete)
        viewModel.sortChanged(projectId)
    }
}
