package de.ixsatro.ttf.views

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule

/**
 * Base class for overlays shown on top of the schedule. It shares the
 * [ScheduleViewModel] with the activity and forwards loaded projects to
 * [setProject].
 */
abstract class AbstractOverlay : Fragment() {
    protected var mActivity: ScheduleActivity? = null
    protected val mPrefs: SharedPreferences = MyApp.getDefaultPrefs()
    val viewModel: ScheduleViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the hosting activity is not a ScheduleActivity, so subclasses must check it
        // before use.
        mActivity = activity as? ScheduleActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the observer is removed with the view rather than the
        // fragment and is not added twice when the view is recreated.
        viewModel.projectLoaded.observe(viewLifecycleOwner) { event ->
            setProject(event.project)
        }
    }

    /**
     * Called whenever a project has been loaded.
     * The default implementation does nothing.
     */
    open fun setProject(s: Schedule) {}

    /**
     * Records the tapped task id in the shared view model. Overrides should call super to keep it
     * in sync.
     */
    open fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        viewModel.mTaskId = id
    }
}
