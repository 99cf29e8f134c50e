/*
 * Shows a bottom sheet listing help entries for one screen of the app, chosen by an integer topic.
 * showWithArgs stores the topic in the fragment's arguments and shows the sheet; onViewCreated
 * reads it back, looks up the entry list in TOPIC_DATA and hands it to a
 * ContextHelpRecyclerViewAdapter. A SelectionTracker with Long keys, fed by the private
 * ContextHelpItemDetailsLookup, tracks the selection and starts on key 0L. An item touch listener
 * turns taps on a row's ctx_help_more_info view that carries a String tag into a
 * DocumentationActivity.showDocumentation call, and onResume sets the sheet's width from a
 * dimension resource.
 */
package de.ixsatro.ttf.doc

import android.graphics.Rect
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.R

/**
 * Bottom sheet whose content is rebuilt from the topic integer in its arguments and the static
 * lists in the companion object each time its view is created, so a sheet recreated by the
 * fragment manager shows the same topic again.
 */
class ContextHelpFragment : BottomSheetDialogFragment() {
    /**
     * Inflates ctx_help_fragment with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself; the layout must contain the context_help_list
     * RecyclerView that onViewCreated looks up.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ctx_help_fragment, container, false)
    }

    /**
     * Builds the list in a fixed order: data for the topic, then adapter, layout manager and
     * divider, then the selection tracker, then the link touch listener. The tracker builder reads
     * the adapter from the RecyclerView, so the adapter has to be set before the tracker is built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws IllegalStateException when the fragment was shown without
        // arguments, for example through plain show instead of showWithArgs. A bundle without
        // ARGS_TOPIC gives getInt's default of 0, which is TOPIC_MAIN_ACTIVITY.
        val topicInt = requireArguments().getInt(ARGS_TOPIC)
        // A topic with no entry in TOPIC_DATA, for example 17 or -1, falls back to an empty list,
        // so the sheet opens with no rows instead of failing.
        val dataList = (TOPIC_DATA[topicInt] ?: listOf<ContextHelpData>())
        // This one adapter also supplies the key provider, selection predicate and selection
        // observer used below, so the same instance must back both the list and the tracker.
        val recyclerViewAdapter = ContextHelpRecyclerViewAdapter(view.context, dataList)

        // If the layout lacks this id, findViewById returns null and the next line fails with a
        // NullPointerException.
        val recyclerView = view.findViewById<RecyclerView>(R.id.context_help_list)
        recyclerView.adapter = recyclerViewAdapter
        // LinearLayoutManager is vertical by default, which matches the VERTICAL divider added
        // below.
        recyclerView.layoutManager = LinearLayoutManager(view.context)

        // VERTICAL orientation makes the decoration draw a divider under each row.
        val divider =
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        // If the custom divider drawable can't be loaded, getDrawable returns null, setDrawable is
        // skipped, and the decoration keeps the theme's default list divider.
        ResourcesCompat.getDrawable(
            recyclerView.resources,
            R.drawable.context_help_list_divider,
            view.context.theme
        )?.let { divider.setDrawable(it) }
        // onCreateView inflates a new RecyclerView each time, so this decoration is added once per
        // view and does not pile up across recreations.
        recyclerView.addItemDecoration(divider)

        // recycler view selection stuff
        val tracker = SelectionTracker.Builder(
            Companion.TAG,
            recyclerView,
            recyclerViewAdapter.itemKeyProvider,
            ContextHelpItemDetailsLookup(recyclerView),
            StorageStrategy.createLongStorage()
        )
            .withSelectionPredicate(recyclerViewAdapter.selectionPredicate)
            .build()
        // The observer is registered before select(0L) below, so the initial selection change
        // already reaches the adapter.
        tracker.addObserver(recyclerViewAdapter.selectionObserver)
        // The adapter keeps the tracker in this field. It can only be set after build, because the
        // tracker is made from the adapter's key provider and predicate, so the two objects can't
        // be created in one step.
        recyclerViewAdapter.selectionTracker = tracker
        // Starts with the item whose key is 0L selected. select returns false and changes nothing
        // if the adapter's selection predicate rejects that key.
        tracker.select(0L)

        // intercept clicks on link items
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Created on first use in onTouchEvent and then reused for every later gesture this
            // listener receives, so it carries its own state from one event of a gesture to the
            // next.
            var gestureDetector: GestureDetector? = null
            // Scratch rect shared by all intercept calls; it is overwritten on each call before it
            // is read.
            var hitRect = Rect()
            // Claims a gesture only when the touch lands inside the link view of the row under it
            // and that link has a String tag. Returning true makes RecyclerView send the rest of
            // the gesture to onTouchEvent instead of its children. Every other touch returns
            // false, so scrolling and selection work as usual.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // findChildViewUnder returns null for points that are not over any row, for
                // example below the last row, and nothing is intercepted then.
                val child = rv.findChildViewUnder(e.x, e.y)
                if (child != null) {
                    // Rows whose layout has no ctx_help_more_info view give null here, so touches
                    // on them are never intercepted.
                    val link = child.findViewById<View>(R.id.ctx_help_more_info)
                    if (link != null) {
                        // The indexed assignment calls Rect.set(left, top, right, bottom). The
                        // link's bounds are relative to its row, and e.x and e.y are relative to
                        // the RecyclerView, so the row's left and top are added to bring the rect
                        // into the touch event's space.
                        hitRect[link.left + child.left, link.top + child.top, link.right + child.left] =
                            link.bottom + child.top
                        // Example: a row with left 0 and top 200 holding a link at (16, 40, 116,
                        // 88) gives hitRect (16, 240, 116, 288). A touch at (50.7, 250.2)
                        // truncates to (50, 250) and is inside; x = 116 is outside, because
                        // Rect.contains treats right and bottom as exclusive. A link without a
                        // String tag is ignored even when it is hit.
                        if (hitRect.contains(e.x.toInt(), e.y.toInt()) && link.tag is String) {
                            return true
                        }
                    }
                }
                return false
            }

            // Receives the rest of an intercepted gesture. The GestureDetector decides whether the
            // events form a single tap; only then is the row under the event looked up again, and
            // its link's String tag is passed to DocumentationActivity.showDocumentation with the
            // RecyclerView's context.
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                if (gestureDetector == null) {
                    // Built with the RecyclerView's context on the first intercepted gesture;
                    // later gestures reuse it.
                    gestureDetector = GestureDetector(
                        rv.context,
                        object : GestureDetector.SimpleOnGestureListener() {
                            // Returning true makes gestureDetector.onTouchEvent report true for
                            // the up event that ends a tap. That is the only case the code below
                            // acts on, because the other callbacks keep SimpleOnGestureListener's
                            // default of false.
                            override fun onSingleTapUp(e: MotionEvent): Boolean {
                                return true
                            }
                        })
                }
                // The non-null assertion holds because the block above creates the detector
                // whenever it is still null.
                if (gestureDetector!!.onTouchEvent(e)) {
                    // The row is looked up again at the up event's position. The tap only has to
                    // end over that row; it is not checked against hitRect a second time.
                    val child = rv.findChildViewUnder(e.x, e.y)
                    if (child != null) {
                        val link = child.findViewById<View>(R.id.ctx_help_more_info)
                        if (link != null) {
                            val tag = link.tag
                            // The tag is the only data passed on, so a link whose tag is not a
                            // String does nothing here, matching the check in
                            // onInterceptTouchEvent.
                            if (tag is String) {
                                DocumentationActivity.showDocumentation(rv.context, tag)
                            }
                        }
                    }
                }
            }

            // No state in this listener depends on disallow requests, so the callback is empty.
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    /**
     * Runs on every resume, when the dialog already exists, and sets the sheet window's width from
     * bottom_sheet_max_width_default while keeping it at full height.
     */
    override fun onResume() {
        super.onResume()
        // getDimension converts the resource to pixels as a float; for example, 600dp on a
        // density-2 screen gives 1200f.
        val maxWidth = resources.getDimension(R.dimen.bottom_sheet_max_width_default)
        // A dimension of 1 pixel or less leaves the window's layout unchanged, so the sheet keeps
        // its default width.
        if (maxWidth > 1f) {
            // toInt truncates, so 1200.6f becomes a width of 1200. The dialog or its window may be
            // null, and the safe calls then skip setLayout.
            dialog?.window?.setLayout(maxWidth.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Call this on a fresh instance before it is added. Fragment.setArguments throws
     * IllegalStateException once the fragment is added and its state saved. Arguments are set
     * before show because onViewCreated reads the topic from them, and the fragment manager keeps
     * the Bundle, so a recreated sheet gets the same topic. The sheet is shown under TAG.
     */
    fun showWithArgs(fm: FragmentManager, topic: Int) {
        val args = Bundle()
        args.putInt(ARGS_TOPIC, topic)
        arguments = args
        show(fm, TAG)
        dialog
    }

    /**
     * Maps a touch to the selection library's item details by finding the row under it. Every view
     * holder in this RecyclerView must be a ContextHelpViewHolder; otherwise the cast throws
     * ClassCastException.
     */
    private class ContextHelpItemDetailsLookup(private val recy: RecyclerView) :
        ItemDetailsLookup<Long>() {
        /**
         * Returns null for touches that are not over a row, which the selection library treats as
         * touching no item.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? {
            val child = recy.findChildViewUnder(e.x, e.y)
            if (child != null)
                return (recy.getChildViewHolder(child) as ContextHelpRecyclerViewAdapter.ContextHelpViewHolder).getItemDetails()
            return null
        }
    }

    /**
     * Holds the fragment tag, the argument key, the help entries for each topic and the TOPIC_DATA
     * map that joins topics to lists. Companion properties are initialized in declaration order,
     * so the OL values come before the lists that use them, and TOPIC_DATA comes after every list
     * it references.
     */
    companion object {

        /**
         * Used both as the fragment tag passed to show and as the SelectionTracker's selection id.
         */
        const val TAG = "de.ixsatro.ttf.doc.ContextHelpBottomSheetFragment"
        /**
         * Bundle key under which showWithArgs stores the topic integer and from which
         * onViewCreated reads it.
         */
        const val ARGS_TOPIC = "de.ixsatro.ttf.doc.topic"

        // here comes the data

        private val OL_WORKING_WITH_PROJECTS = "2"
        /**
         * The OL strings are only passed, unchanged, as the last argument of the entries below.
         * Several entries share one value; for example, OL_CALENDARS appears in seven entries of
         * the calendar topic. Entries without a value pass null instead.
         */
        private val OL_LIST_OF_PROJECTS_AND = "2.1"
        private val OL_CURRENT_OVERDUE_TASKS = "2.2"
        /**
         * The constants are not sorted by value; they are used only by name.
         */
        private val OL_WORKING_WITH_SCHEDULES = "3"
        private val OL_PROJECT_VIEWS = "2.5"
        private val OL_GANNT_VIEW = "2.5.1"
        private val OL_TASKLIST_VIEW = "2.5.2"
        private val OL_WBS_VIEW = "2.5.3"
        private val OL_RES_VIEW = "2.5.4"
        private val OL_COST_WORK_VIEW = "2.5.5"
        private val OL_CONNS_VIEW = "2.5.6"
        private val OL_CREATING_TASKS = "2.6.1"
        private val OL_EDITING_TASKS = "2.6.2"
        private val OL_IM = "6" // interaction modes
        private val OL_IM_CONN_MODE = "6.1"
        private val OL_IM_CONN_MODE_DIR = "6.2" // direct connections section
        private val OL_IM_TOGGLE_CALC = "6.3" // set calculation mode section
        private val OL_IM_GROUP_MOVE = "6.4" // grouping and moving section
        private val OL_IM_TOGGLE_NOTI = "6.5"
        private val OL_IM_PROGRESS = "6.6"
        private val OL_IM_CONN_DELAY = "6.7"
        private val OL_IM_TASK_COLORS = "6.8"
        private val OL_ADD_TO_CALENDAR = "7"
        private val OL_ADD_TO_CLOUDSYNC = "8"
        private val OL_SUPPORTED_FILE_FORMATS = "2.9"
        private val OL_ADD_TO_GOOGLE_TASKS = "8.4"
        private val OL_CALENDARS = "2.7"
        private val OL_RES_CREATE = "2.8.1"
        private val OL_RES_COST_AVAIL = "2.8.2"
        private val OL_RES_TYPE = "2.8.3"
        private val OL_AUTOSYNC = "8.3"
        private val OL_RES_CONTACTS = "2.8.4"
        private val OL_CALENDAR_WORK = "2.7.1"
        private val OL_CALENDAR_FREE = "2.7.2"
        private val OL_RUNNING_SCHEDULES = "3.2"

        /**
         * Topic keys are the Int values stored under ARGS_TOPIC. TOPIC_MAIN_ACTIVITY is 0, the
         * same value getInt returns when the key is missing from the bundle.
         */
        const val TOPIC_MAIN_ACTIVITY = 0
        /**
         * Twenty-two entries under five headers. Each header takes one string resource, and each
         * other entry takes resource ids plus an OL value or null.
         */
        private val TOPIC_DATA_LIST_MAIN_ACTIVITY = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemSimple(R.string.ctx_help_main_toolbar, null),
            ContextHelpDataItemStringArray(
                R.array.main_spinner_entries,
                R.string.ctx_help_main_toolbar_spinner_description,
                OL_LIST_OF_PROJECTS_AND
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_file_download_black_24dp,
                R.string.ctx_help_main_toolbar_import,
                OL_SUPPORTED_FILE_FORMATS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_sort_by_alpha_black_24dp,
                R.string.ctx_help_main_toolbar_sort,
                OL_LIST_OF_PROJECTS_AND
            ),
            ContextHelpDataHeader(R.string.ctx_help_project_list),
            ContextHelpDataItemSimple(R.string.ctx_help_main_project_list, OL_LIST_OF_PROJECTS_AND),
            ContextHelpDataHeader(R.string.ctx_help_project_dialog),
            ContextHelpDataItemSimple(R.string.ctx_help_main_prj_dialog, null),
            ContextHelpDataItemStringArray(
                R.array.ctx_help_main_start_schedules,
                R.string.ctx_help_main_prj_dialog_start_schedules,
                OL_WORKING_WITH_SCHEDULES
            ),
            ContextHelpDataItemText(
                R.string.add_to_calendar,
                R.string.ctx_help_main_prj_dialog_add_to_calendar,
                OL_ADD_TO_CALENDAR
            ),
            ContextHelpDataItemText(
                R.string.gtasks_add,
                R.string.ctx_help_main_prj_dialog_add_to_google_tasks,
                OL_ADD_TO_GOOGLE_TASKS
            ),
            ContextHelpDataItemText(
                R.string.export_dots,
                R.string.ctx_help_main_prj_dialog_export_send,
                OL_SUPPORTED_FILE_FORMATS
            ),
            ContextHelpDataItemText(
                R.string.simple_sync_include,
                R.string.ctx_help_main_prj_dialog_cloudsync,
                OL_ADD_TO_CLOUDSYNC
            ),
            ContextHelpDataHeader(R.string.ctx_help_fab),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_main_toolbar_add,
                OL_WORKING_WITH_PROJECTS
            ),
            ContextHelpDataHeader(R.string.ctx_help_current_tasks),
            ContextHelpDataItemSimple(
                R.string.ctx_help_main_cur_tasks_description,
                OL_CURRENT_OVERDUE_TASKS
            ),
            ContextHelpDataItemStringArray(
                R.array.current_tasks_type,
                R.string.ctx_help_main_cur_tasks_list,
                null
            ),
            ContextHelpDataItemStringArray(
                R.array.current_tasks_sort_type,
                R.string.ctx_help_main_cur_tasks_sort,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_keyboard_arrow_down_black_24dp,
                R.string.ctx_help_main_cur_tasks_sort_dir,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_settings_black_24dp,
                R.string.ctx_help_main_cur_tasks_options,
                null
            )
        )

        /**
         * Key 1 in TOPIC_DATA.
         */
        const val TOPIC_SCHEDULE_ACTIVITY = 1
        /**
         * Twenty-eight entries under four headers: toolbar, second toolbar, main area and task
         * edit bar. All six main-area text entries carry an OL value.
         */
        private val TOPIC_DATA_LIST_SCHEDULE_ACTIVITY = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemStringArray(
                R.array.schedule_switch_view,
                R.string.ctx_help_schedule_view_switcher,
                OL_PROJECT_VIEWS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_search_black_24dp,
                R.string.ctx_help_schedule_search,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_access_time_black_24dp,
                R.string.ctx_help_schedule_move_in_time,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_second_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_schedule_add_task,
                OL_CREATING_TASKS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_zoom_in_black_24dp,
                R.string.ctx_help_schedule_zoom_in,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_zoom_out_black_24dp,
                R.string.ctx_help_schedule_zoom_out,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.zoom_auto,
                R.string.ctx_help_schedule_zoom_auto,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_format_list_bulleted_black_24dp,
                R.string.ctx_help_schedule_modes,
                OL_IM
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_sort_black_24dp,
                R.string.ctx_help_schedule_sort,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_cloud_black_24dp,
                R.string.ctx_help_schedule_cloud_sync,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_schedule_main_area),
            ContextHelpDataItemText(
                R.string.view_gantt,
                R.string.ctx_help_schedule_gantt,
                OL_GANNT_VIEW
            ),
            ContextHelpDataItemText(
                R.string.view_tasklist,
                R.string.ctx_help_schedule_tasklist,
                OL_TASKLIST_VIEW
            ),
            ContextHelpDataItemText(
                R.string.view_res_assignment,
                R.string.ctx_help_schedule_resources,
                OL_RES_VIEW
            ),
            ContextHelpDataItemText(
                R.string.wbs,
                R.string.ctx_help_schedule_wbs,
                OL_WBS_VIEW
            ),
            ContextHelpDataItemText(
                R.string.view_task_res_cost,
                R.string.ctx_help_schedule_work_cost,
                OL_COST_WORK_VIEW
            ),
            ContextHelpDataItemText(
                R.string.connections,
                R.string.ctx_help_schedule_connections,
                OL_CONNS_VIEW
            ),
            ContextHelpDataHeader(R.string.ctx_help_schedule_task_edit_bar),
            ContextHelpDataItemSimple(R.string.ctx_help_schedule_task_edit_bar_description, null),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_add,
                OL_CREATING_TASKS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_edit_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_edit,
                OL_EDITING_TASKS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_verbindung,
                R.string.ctx_help_schedule_task_edit_bar_connect,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_expand_less_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_expand,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_palette_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_colors,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_more_horiz_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_more,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_settings_black_24dp,
                R.string.ctx_help_schedule_task_edit_bar_settings,
                null
            )
        )

        /**
         * Key 2 in TOPIC_DATA.
         */
        const val TOPIC_TASK_FRAGMENT = 2
        /**
         * Thirteen entries, and only the second one, the description, carries an OL value.
         */
        private val TOPIC_DATA_LIST_TASK_FRAGMENT = listOf(
            ContextHelpDataHeader(R.string.ctx_help_task_edit_frag),
            ContextHelpDataItemSimple(
                R.string.ctx_help_task_edit_frag_description,
                OL_EDITING_TASKS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_settings_black_24dp,
                R.string.ctx_help_task_edit_frag_settings,
                null
            ),
            ContextHelpDataItemText(
                R.string.task_name,
                R.string.ctx_help_task_edit_frag_task_name,
                null
            ),
            ContextHelpDataItemStringArray(
                R.array.ctx_help_task_edit_frag_calculation,
                R.string.ctx_help_task_edit_frag_calculation,
                null
            ),
            ContextHelpDataItemText(
                R.string.is_milestone,
                R.string.ctx_help_task_edit_frag_milestone,
                null
            ),
            ContextHelpDataItemStringArray(
                R.array.ctx_help_task_edit_frag_time,
                R.string.ctx_help_task_edit_frag_time_description,
                null
            ),
            ContextHelpDataItemText(
                R.string.calendar,
                R.string.ctx_help_task_edit_frag_calendar,
                null
            ),
            ContextHelpDataItemText(
                R.string.resources,
                R.string.ctx_help_task_edit_frag_resources,
                null
            ),
            ContextHelpDataItemText(
                R.string.progress,
                R.string.ctx_help_task_edit_frag_progress,
                null
            ),
            ContextHelpDataItemText(
                R.string.priority,
                R.string.ctx_help_task_edit_frag_priority,
                null
            ),
            ContextHelpDataItemText(
                R.string.connections,
                R.string.ctx_help_task_edit_frag_connections,
                null
            ),
            ContextHelpDataItemText(
                R.string.comment,
                R.string.ctx_help_task_edit_frag_comment,
                null
            )
        )

        /**
         * Key 3 in TOPIC_DATA.
         */
        const val TOPIC_SCHEDULE_ACTIVITY_INTERACTION_MODES = 3
        /**
         * Ten entries. Every entry after the header carries an OL value: the description uses
         * OL_IM, and the eight text entries use the OL_IM_ constants in their declared order.
         */
        private val TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_INTERACTION_MODES = listOf(
            ContextHelpDataHeader(R.string.ctx_help_schedule_interaction_modes),
            ContextHelpDataItemSimple(R.string.ctx_help_schedule_inter_modes_description, OL_IM),
            ContextHelpDataItemText(
                R.string.connection_mode,
                R.string.ctx_help_schedule_inter_modes_connection_mode,
                OL_IM_CONN_MODE
            ),
            ContextHelpDataItemText(
                R.string.connection_mode_direct,
                R.string.ctx_help_schedule_inter_modes_connection_mode_old,
                OL_IM_CONN_MODE_DIR
            ),
            ContextHelpDataItemText(
                R.string.toggle_calc_mode,
                R.string.ctx_help_schedule_inter_modes_toggle_calc_mode,
                OL_IM_TOGGLE_CALC
            ),
            ContextHelpDataItemText(
                R.string.move_mode,
                R.string.ctx_help_schedule_inter_modes_move_mode,
                OL_IM_GROUP_MOVE
            ),
            ContextHelpDataItemText(
                R.string.toggle_notifications,
                R.string.ctx_help_schedule_inter_modes_toggle_notifications,
                OL_IM_TOGGLE_NOTI
            ),
            ContextHelpDataItemText(
                R.string.progress,
                R.string.ctx_help_schedule_inter_modes_progress,
                OL_IM_PROGRESS
            ),
            ContextHelpDataItemText(
                R.string.delay,
                R.string.ctx_help_schedule_inter_modes_delay,
                OL_IM_CONN_DELAY
            ),
            ContextHelpDataItemText(
                R.string.task_color,
                R.string.ctx_help_schedule_inter_modes_task_color,
                OL_IM_TASK_COLORS
            )
        )

        /**
         * Key 4 in TOPIC_DATA.
         */
        const val TOPIC_SCHEDULE_ACTIVITY_IM_TOGGLE_NOTIS = 4
        /**
         * Six entries: a header, a description tied to OL_IM_TOGGLE_NOTI, one string-array entry,
         * and three icon entries without OL values.
         */
        private val TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_IM_TOGGLE_NOTIS = listOf(
            ContextHelpDataHeader(R.string.ctx_help_schedule_im_toggle_notis),
            ContextHelpDataItemSimple(
                R.string.ctx_help_schedule_im_toggle_notis_description,
                OL_IM_TOGGLE_NOTI
            ),
            ContextHelpDataItemStringArray(
                R.array.ctx_help_schedule_im_toggle_notis_start_finish,
                R.string.ctx_help_schedule_im_toggle_notis_start_finish,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_notifications_black_24dp,
                R.string.ctx_help_schedule_im_toggle_notis_beep,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_vibration_black_24dp,
                R.string.ctx_help_schedule_im_toggle_notis_vibrate,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_baseline_music_note_24,
                R.string.ctx_help_schedule_im_toggle_notis_sound,
                null
            )
        )

        /**
         * Key 5 in TOPIC_DATA.
         */
        const val TOPIC_SCHEDULE_ACTIVITY_IM_TASK_COLOR = 5
        /**
         * Only a header and a description tied to OL_IM_TASK_COLORS.
         */
        private val TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_IM_TASK_COLOR = listOf(
            ContextHelpDataHeader(R.string.ctx_help_schedule_im_task_color),
            ContextHelpDataItemSimple(
                R.string.ctx_help_schedule_im_task_color_description,
                OL_IM_TASK_COLORS
            )
        )

        /**
         * Key 6 in TOPIC_DATA.
         */
        const val TOPIC_TUTORIAL = 6
        /**
         * Five entries, none of which carries an OL value.
         */
        private val TOPIC_DATA_LIST_TUTORIAL = listOf(
            ContextHelpDataHeader(R.string.ctx_help_tutorial),
            ContextHelpDataItemSimple(R.string.ctx_help_tutorial_description, null),
            ContextHelpDataItemIcon(
                R.drawable.ic_keyboard_arrow_right_black_24dp,
                R.string.ctx_help_tutorial_next,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_keyboard_arrow_left_black_24dp,
                R.string.ctx_help_tutorial_prev,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_baseline_replay_24,
                R.string.ctx_help_tutorial_replay,
                null
            )
        )

        /**
         * Key 7 in TOPIC_DATA.
         */
        const val TOPIC_PROJECT_PROPERTIES = 7
        /**
         * A header plus nine ContextHelpDataItemText entries, each with its own label resource and
         * no OL value.
         */
        private val TOPIC_DATA_LIST_PROJECT_PROPERTIES = listOf(
            ContextHelpDataHeader(R.string.ctx_help_project_properties),
            ContextHelpDataItemText(
                R.string.name,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.comment,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.currency,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.calendars,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.resources,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.res_show_in_task,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.set_starttime,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.color_palette_select,
                R.string.ctx_help_project_properties_name,
                null
            ),
            ContextHelpDataItemText(
                R.string.is_in_overdue_list,
                R.string.ctx_help_project_properties_name,
                null
            )
        )

        /**
         * Key 8 in TOPIC_DATA.
         */
        const val TOPIC_RUNNING_SCHEDULE = 8
        /**
         * Nineteen entries in four sections. Only the first non-header entry, the views string
         * array, carries an OL value.
         */
        private val TOPIC_DATA_LIST_RUNNING_SCHEDULE = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemStringArray(
                R.array.ctx_help_running_schedule_views,
                R.string.ctx_help_running_schedule_views,
                OL_RUNNING_SCHEDULES
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_search_black_24dp,
                R.string.ctx_help_running_schedule_search,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_visibility_black_24dp,
                R.string.ctx_help_running_schedule_screen_stays_on,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_running_schedule_schedule_info),
            ContextHelpDataItemText(
                R.string.ctx_help_running_schedule_schedule_info,
                R.string.ctx_help_running_schedule_schedule_info_description,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_cloud_black_24dp,
                R.string.ctx_help_running_schedule_cloudsync_description,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_date_range_black_24dp,
                R.string.ctx_help_running_schedule_calendar,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_second_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_pause_black_24dp,
                R.string.ctx_help_running_schedule_pause_resume,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_access_time_black_24dp,
                R.string.ctx_help_running_schedule_change_time,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_zoom_in_black_24dp,
                R.string.ctx_help_running_schedule_zoom_plus,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_zoom_out_black_24dp,
                R.string.ctx_help_running_schedule_zoom_minus,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.zoom_auto,
                R.string.ctx_help_running_schedule_zoom_auto,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_sort_black_24dp,
                R.string.ctx_help_running_schedule_sort,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_cloud_black_24dp,
                R.string.ctx_help_running_schedule_cloud_save,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_schedule_main_area),
            ContextHelpDataItemText(
                R.string.view_gantt,
                R.string.ctx_help_running_schedule_gantt,
                null
            ),
            ContextHelpDataItemText(
                R.string.view_tasklist,
                R.string.ctx_help_running_schedule_tasklist,
                null
            )
        )

        /**
         * Key 9 in TOPIC_DATA.
         */
        const val TOPIC_CALENDAR_FRAGMENT = 9
        /**
         * Fourteen entries. Every non-header entry carries OL_CALENDARS, OL_CALENDAR_WORK or
         * OL_CALENDAR_FREE.
         */
        private val TOPIC_DATA_LIST_CALENDAR_FRAGMENT = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_calendar_fragment_add,
                OL_CALENDARS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_favorite_black_24dp,
                R.string.ctx_help_calendar_fragment_base_calendar,
                OL_CALENDARS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_edit_black_24dp,
                R.string.ctx_help_calendar_fragment_rename,
                OL_CALENDARS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_delete_black_24dp,
                R.string.ctx_help_calendar_fragment_delete,
                OL_CALENDARS
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_settings_black_24dp,
                R.string.ctx_help_calendar_fragment_settings,
                OL_CALENDARS
            ),
            ContextHelpDataHeader(R.string.ctx_help_calendar_fragment_cal_selection),
            ContextHelpDataItemSimple(
                R.string.ctx_help_calendar_fragment_cal_selection_description,
                OL_CALENDARS
            ),
            ContextHelpDataHeader(R.string.ctx_help_calendar_fragment_calendar_info),
            ContextHelpDataItemSimple(
                R.string.ctx_help_calendar_fragment_calendar_info_description,
                OL_CALENDARS
            ),
            ContextHelpDataHeader(R.string.ctx_help_calendar_fragment_work),
            ContextHelpDataItemSimple(
                R.string.ctx_help_calendar_fragment_work_description,
                OL_CALENDAR_WORK
            ),
            ContextHelpDataHeader(R.string.ctx_help_calendar_fragment_free),
            ContextHelpDataItemSimple(
                R.string.ctx_help_calendar_fragment_free_description,
                OL_CALENDAR_FREE
            )
        )

        /**
         * Keys 10 to 12 are declared in reverse order. TOPIC_DATA matches them by value, so
         * declaration order has no effect on lookup.
         */
        const val TOPIC_RES_EDIT_ONLY =
            12 // bottom sheet display when editing a single resource; has fewer fields to display
        /**
         * Nine entries: the contact icon, then the properties, cost and availability sections,
         * which TOPIC_DATA_LIST_RES_LIST_AND_EDIT repeats entry for entry.
         */
        private val TOPIC_DATA_LIST_RES_EDIT_ONLY = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_baseline_contacts_24,
                R.string.ctx_help_res_assign_contact,
                OL_RES_CONTACTS
            ),
            ContextHelpDataHeader(R.string.ctx_help_res_properties),
            ContextHelpDataItemSimple(R.string.ctx_help_res_properties_description, null),
            ContextHelpDataItemText(
                R.string.res_type,
                R.string.ctx_help_res_properties_type,
                OL_RES_TYPE
            ),
            ContextHelpDataHeader(R.string.ctx_help_res_cost_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_cost_description, OL_RES_COST_AVAIL),
            ContextHelpDataHeader(R.string.ctx_help_res_avail_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_avail_description, OL_RES_COST_AVAIL)
        )

        /**
         * Key 11 in TOPIC_DATA.
         */
        const val TOPIC_RES_LIST_ONLY =
            11 // bottom sheet display when editing a list of resources only (no selected resource); has fewer fields to display
        /**
         * Five entries: the add and sort icons and the list section. These are
         * TOPIC_DATA_LIST_RES_LIST_AND_EDIT without its contact icon and edit sections.
         */
        private val TOPIC_DATA_LIST_RES_LIST_ONLY = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_res_add_resource,
                OL_RES_CREATE
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_sort_black_24dp,
                R.string.ctx_help_res_sort_and_filter,
                null
            ),
            ContextHelpDataHeader(R.string.ctx_help_res_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_list_description, null)
        )

        /**
         * Key 10 in TOPIC_DATA.
         */
        const val TOPIC_RES_LIST_AND_EDIT =
            10 // bottom sheet display when displaying a list of resources plus details of the selected resource.
        /**
         * Thirteen entries: a toolbar with add, sort and contact icons, the list section, and the
         * three sections of TOPIC_DATA_LIST_RES_EDIT_ONLY. The shared entries are written out in
         * each list, so a change to one must be repeated in the others.
         */
        private val TOPIC_DATA_LIST_RES_LIST_AND_EDIT = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_res_add_resource,
                OL_RES_CREATE
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_sort_black_24dp,
                R.string.ctx_help_res_sort_and_filter,
                null
            ),
            ContextHelpDataItemIcon(
                R.drawable.ic_baseline_contacts_24,
                R.string.ctx_help_res_assign_contact,
                OL_RES_CONTACTS
            ),
            ContextHelpDataHeader(R.string.ctx_help_res_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_list_description, null),
            ContextHelpDataHeader(R.string.ctx_help_res_properties),
            ContextHelpDataItemSimple(R.string.ctx_help_res_properties_description, null),
            ContextHelpDataItemText(
                R.string.res_type,
                R.string.ctx_help_res_properties_type,
                OL_RES_TYPE
            ),
            ContextHelpDataHeader(R.string.ctx_help_res_cost_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_cost_description, OL_RES_COST_AVAIL),
            ContextHelpDataHeader(R.string.ctx_help_res_avail_list),
            ContextHelpDataItemSimple(R.string.ctx_help_res_avail_description, OL_RES_COST_AVAIL)
        )

        /**
         * Key 13 in TOPIC_DATA.
         */
        const val TOPIC_OVERLAY_GROUP_AND_MOVE = 13
        /**
         * A header plus three ContextHelpDataItemIcons entries, each built from an array resource
         * and a string resource, with no OL value.
         */
        private val TOPIC_DATA_LIST_OVERLAY_GROUP_AND_MOVE = listOf(
            ContextHelpDataHeader(R.string.move_mode),
            ContextHelpDataItemIcons(
                R.array.ctx_help_overlay_up_down,
                R.string.help_group_and_move_up_down,
                null
            ),
            ContextHelpDataItemIcons(
                R.array.ctx_help_overlay_group,
                R.string.help_group_and_move_grouping,
                null
            ),
            ContextHelpDataItemIcons(
                R.array.ctx_help_overlay_cut_paste,
                R.string.help_group_and_move_cut_paste,
                null
            )
        )

        /**
         * Key 14 in TOPIC_DATA.
         */
        const val TOPIC_OS_LICENSES = 14
        /**
         * Six header and file-name pairs. The file names are plain strings, so a renamed file
         * isn't caught at compile time the way the R references are.
         */
        private val TOPIC_DATA_OS_LICENSES = listOf(
            ContextHelpDataHeader(R.string.license_tableview_title),
            ContextHelpDataAssetFile("license_tableview.txt"),
            ContextHelpDataHeader(R.string.license_zoomage_title),
            ContextHelpDataAssetFile("license_zoomage.txt"),
            ContextHelpDataHeader(R.string.license_glide_title),
            ContextHelpDataAssetFile("license_glide.txt"),
            ContextHelpDataHeader(R.string.license_apache_poi_title),
            ContextHelpDataAssetFile("license_apache_poi.txt"),
            ContextHelpDataHeader(R.string.license_woodstox_title),
            ContextHelpDataAssetFile("license_apache_2_0.txt"),
            ContextHelpDataHeader(R.string.license_stax2_title),
            ContextHelpDataAssetFile("license_stax2.txt")
        )

        /**
         * Key 15 in TOPIC_DATA.
         */
        const val TOPIC_BATCH_ADD_ACTIVITY = 15
        /**
         * Seven entries in three sections; only the settings icon carries an OL value.
         */
        private val TOPIC_DATA_BATCH_ADD_ACTIVITY = listOf(
            ContextHelpDataHeader(R.string.ctx_help_toolbar),
            ContextHelpDataItemIcon(
                R.drawable.ic_settings_black_24dp,
                R.string.ctx_help_batch_add_settings,
                OL_EDITING_TASKS
            ),
            ContextHelpDataHeader(R.string.add_as_group),
            ContextHelpDataItemSimple(R.string.ctx_help_batch_add_add_as_group, null),
            ContextHelpDataHeader(R.string.ctx_help_batch_add_list_of_tasks),
            ContextHelpDataItemSimple(R.string.ctx_help_batch_add_list, null),
            ContextHelpDataItemIcon(
                R.drawable.ic_add_black_24dp,
                R.string.ctx_help_batch_add_add_list_entry,
                null
            )
        )

        /**
         * Key 16 in TOPIC_DATA.
         */
        const val TOPIC_OVERDUE_OPTIONS_DETAILS = 16
        /**
         * A header plus one description tied to OL_CURRENT_OVERDUE_TASKS, the same value the main
         * topic's current-tasks description uses.
         */
        private val TOPIC_DATA_OVERDUE_OPTIONS_DETAILS = listOf(
            ContextHelpDataHeader(R.string.overdue),
            ContextHelpDataItemSimple(R.string.help_overdue_options, OL_CURRENT_OVERDUE_TASKS)
        )

        /**
         * Seventeen topics, keys 0 to 16, each mapped to one list. mapOf keeps the last pair for a
         * repeated key, so a new topic needs an unused number. A topic missing from this map gives
         * the empty list in onViewCreated.
         */
        val TOPIC_DATA: Map<Int, List<ContextHelpData>> = mapOf(
            TOPIC_MAIN_ACTIVITY to TOPIC_DATA_LIST_MAIN_ACTIVITY,
            TOPIC_SCHEDULE_ACTIVITY to TOPIC_DATA_LIST_SCHEDULE_ACTIVITY,
            TOPIC_TASK_FRAGMENT to TOPIC_DATA_LIST_TASK_FRAGMENT,
            TOPIC_SCHEDULE_ACTIVITY_INTERACTION_MODES to TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_INTERACTION_MODES,
            TOPIC_SCHEDULE_ACTIVITY_IM_TOGGLE_NOTIS to TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_IM_TOGGLE_NOTIS,
            TOPIC_SCHEDULE_ACTIVITY_IM_TASK_COLOR to TOPIC_DATA_LIST_SCHEDULE_ACTIVITY_IM_TASK_COLOR,
            TOPIC_TUTORIAL to TOPIC_DATA_LIST_TUTORIAL,
            TOPIC_PROJECT_PROPERTIES to TOPIC_DATA_LIST_PROJECT_PROPERTIES,
            TOPIC_RUNNING_SCHEDULE to TOPIC_DATA_LIST_RUNNING_SCHEDULE,
            TOPIC_CALENDAR_FRAGMENT to TOPIC_DATA_LIST_CALENDAR_FRAGMENT,
            TOPIC_RES_EDIT_ONLY to TOPIC_DATA_LIST_RES_EDIT_ONLY,
            TOPIC_RES_LIST_ONLY to TOPIC_DATA_LIST_RES_LIST_ONLY,
            TOPIC_RES_LIST_AND_EDIT to TOPIC_DATA_LIST_RES_LIST_AND_EDIT,
            TOPIC_OVERLAY_GROUP_AND_MOVE to TOPIC_DATA_LIST_OVERLAY_GROUP_AND_MOVE,
            TOPIC_OS_LICENSES to TOPIC_DATA_OS_LICENSES,
            TOPIC_BATCH_ADD_ACTIVITY to TOPIC_DATA_BATCH_ADD_ACTIVITY,
            TOPIC_OVERDUE_OPTIONS_DETAILS to TOPIC_DATA_OVERDUE_OPTIONS_DETAILS
        )
    }
}
