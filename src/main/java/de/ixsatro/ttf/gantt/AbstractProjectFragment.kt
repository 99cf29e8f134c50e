/*
 * Base for schedule views that share the activity-scoped ScheduleViewModel. Once the view exists,
 * each project the model publishes goes to the subclass's setProject with its recalc flag. Sorting
 * and zoom hooks default to off or no-op, and each pause saves view state.
 */
package de.ixsatro.ttf.gantt

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule

abstract class AbstractProjectFragment : Fragment() {
    val viewModel: ScheduleViewModel by activityViewModels()

    // The base fragment never auto-zooms, so any assigned value is ignored.
    open var isAutoZoom: Boolean = false
        set(value) {
            field = false
        }

    /**
     * Null while detached or when hosted by another activity type, since the safe cast yields
     * null.
     */
    protected val scheduleActivity: ScheduleActivity?
        get() = activity as? ScheduleActivity

    open fun getSortClassName(): String? = null

    abstract fun canSort(): Boolean

    abstract fun markTask(taskId: Long)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tied to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.projectLoaded.observe(viewLifecycleOwner, { schedule ->
            setProject(schedule.project, schedule.isRecalcOnly)
        })
    }

    abstract fun setProject(schedule: Schedule?, recalcOnly: Boolean)

    open fun updateVisualization() {}

    open fun update(recalc: Boolean) {}

    open fun canZoom(): Boolean = false

    /**
     * Reading resources throws while the fragment is detached, so 3 is used then.
     */
    val displayDensity get(): Float = try {
        resources.displayMetrics.density
    } catch (e: Exception) {
        3F
    }

    open fun zoomIn() {}

    open fun zoomOut() {}

    open fun canAutoZoom(): Boolean = false

    abstract fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean)

    override fun onPause() {
        super.onPause()
        saveViewState()
    }

    open fun saveViewState() {
    }

    open fun restoreViewState() {
    }
}
