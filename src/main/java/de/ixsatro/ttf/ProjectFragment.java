/*
 * Hosts one child view fragment inside the schedule_edit layout and picks which one from a stored
 * preference. The "manual" argument chooses between the six project views and the three schedule
 * views, and also which preference key remembers the choice. After its view is created, the
 * fragment restores the saved index and then notifies the activity. switchView replaces the child
 * under the tag "prf_view", saves the index and passes the new child to the activity, which must
 * be a ScheduleActivity.
 */
package de.ixsatro.ttf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.fragments.ConnectionsFragment;
import de.ixsatro.ttf.gantt.AbstractProjectFragment;
import de.ixsatro.ttf.gantt.GanttFragment;
import de.ixsatro.ttf.gantt.ResAssignFragment;
import de.ixsatro.ttf.gantt.TaskListFragment;
import de.ixsatro.ttf.gantt.TaskResCostFragment;
import de.ixsatro.ttf.gantt.WBSFragment;

public final class ProjectFragment extends Fragment {


    public static final int VIEW_GANTT = 0;
    public static final int VIEW_TASKLIST = 1;
    public static final int VIEW_RES_AS = 2;
    public static final int VIEW_WBS = 3;
    public static final int VIEW_TASK_RES_COST = 4;
    public static final int VIEW_CONNECTIONS = 5;
    /**
     * Preferences store an index into one of these arrays, not the VIEW_ constant itself; in
     * schedule mode, for example, index 2 means VIEW_CONNECTIONS.
     */
    private static final int[] PROJECT_VIEWS = new int[]{VIEW_GANTT, VIEW_TASKLIST, VIEW_RES_AS, VIEW_WBS, VIEW_TASK_RES_COST, VIEW_CONNECTIONS};
    private static final int[] SCHEDULE_VIEWS = new int[]{VIEW_GANTT, VIEW_TASKLIST, VIEW_CONNECTIONS};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String vsPref = getArguments().getBoolean("manual") ? "view_switched" : "view_switched_schedule";
        // Calls switchView with the saved index; when no child fragment exists yet, this builds
        // one.
        switchView(((ScheduleActivity) getActivity()).getPrefs().getInt(vsPref, 0));
        ((ScheduleActivity) getActivity()).projectFragmentViewCreated();
    }

    /**
     * Maps a VIEW_ constant to its index in the current mode's array. VIEW_CONNECTIONS gives 5 for
     * projects and 2 for schedules. A view the mode lacks, such as VIEW_WBS in schedule mode,
     * gives -1.
     */
    public int getIdxForViewType(int type) {
        final int[] views = getArguments().getBoolean("manual") ? PROJECT_VIEWS : SCHEDULE_VIEWS;
        for (int idx = 0; idx < views.length; idx++) {
            if (type == views[idx]) {
                return idx;
            }
        }
        return -1;
    }

    public void switchView(int viewType) {
        final View view = getView();
        final Bundle arguments = getArguments();
        final FragmentActivity activity = getActivity();
        if (activity == null || arguments == null) {
            return;
        }
        final boolean isProject = arguments.getBoolean("manual");
        final SharedPreferences prefs = ((ThemedActivity) activity).getPrefs();
        AbstractProjectFragment fragment = (AbstractProjectFragment) getChildFragmentManager().findFragmentByTag("prf_view");
        final String vsPref = isProject ? "view_switched" : "view_switched_schedule";
        // Rebuilds only when there is no child yet or the requested index differs from the saved
        // one; otherwise the existing child is passed on unchanged.
        if (fragment == null || prefs.getInt(vsPref, 0) != viewType) {
            final int[] views = isProject ? PROJECT_VIEWS : SCHEDULE_VIEWS;
            // An out-of-range index falls back to 0, the Gantt view, and that 0 is what gets
            // saved.
            if (viewType < 0 || viewType >= views.length) {
                viewType = 0;
            }
            switch (views[viewType]) {
                // The default branch covers VIEW_GANTT and any constant not listed below.
                default:
                    fragment = new GanttFragment();
                    break;
                case VIEW_TASKLIST:
                    fragment = new TaskListFragment();
                    break;
                case VIEW_RES_AS:
                    if (isProject) {
                        fragment = new ResAssignFragment();
                    } else {
                        fragment = new GanttFragment();
                    }
                    break;
                case VIEW_TASK_RES_COST:
                    if (isProject) {
                        fragment = new TaskResCostFragment();
                    } else {
                        fragment = new GanttFragment();
                    }
                    break;
                case VIEW_WBS:
                    if (isProject) {
                        fragment = new WBSFragment();
                    } else {
                        fragment = new GanttFragment();
                    }
                    break;
                case VIEW_CONNECTIONS:
                    fragment = new ConnectionsFragment();
                    break;
            }
            Bundle bundle = new Bundle();
            // Each child receives only the mode flag, copied from this fragment's arguments.
            bundle.putBoolean("manual", isProject);
            fragment.setArguments(bundle);
            // commit throws IllegalStateException once the activity has saved its state; in that
            // case nothing is saved or reported, so the old preference stays in place.
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.schedule_switcher, fragment, "prf_view").commit();
            } catch (IllegalStateException ignored) {
                return;
            }
            prefs.edit().putInt(vsPref, viewType).apply();
        }
        // When this fragment has no view, the activity is not told about the child.
        if (view != null) {
            ((ScheduleActivity) activity).changePrjFragment(fragment);
        }
    }

}
