/*
 * Publishes sort results to the view model: item counts for the template, project and running
 * lists, and for each list an id paired with its position. It then changes updateCursors to signal
 * that the cursors were refreshed.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope

internal class SortChangedCountsCoroutine(
        private val viewModel: MainViewModel,
        private val templateCount: Int,
        private val projectCount: Int,
        private val runningCount: Int,
        private val markProjectId: Long,
        private val projectPositionOfId: Int,
        private val markTemplateId: Long,
        private val templatePositionOfId: Int,
        private val markRunningId: Long,
        private val runningPositionOfId: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.templateCursorCount.value = templateCount
        viewModel.projectCursorCount.value = projectCount
        viewModel.runningCursorCount.value = runningCount
        viewModel.markedProject.value = Pair(markProjectId, projectPositionOfId)
        viewModel.markedTemplate.value = Pair(markTemplateId, templatePositionOfId)
        viewModel.markedRunning.value = Pair(markRunningId, runningPositionOfId)
        // Post-increment hands over the counter's old value and then raises it, so 4 is published
        // and the counter becomes 5, giving each call a new value.
        viewModel.updateCursors.value = viewModel.updateCounter++
    }
}
