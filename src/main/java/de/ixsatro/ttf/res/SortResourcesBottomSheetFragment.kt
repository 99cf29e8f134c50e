/*
 * Shows the resource sort-and-filter layout as a bottom sheet that shares the activity-scoped
 * ScheduleViewModel. Whenever the sheet is dismissed, it asks that view model to reload resources,
 * so the list behind it picks up any setting changed while the sheet was open.
 */
package de.ixsatro.ttf.res

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel

class SortResourcesBottomSheetFragment : BottomSheetDialogFragment() {
    private val viewModel: ScheduleViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.res_sort_and_filter_bottom_sheet_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reloads on every dismissal, whether or not a setting changed, and does so before the
        // superclass tears the dialog down.
        viewModel.loadResources()
        super.onDismiss(dialog)
    }

    override fun onResume() {
        super.onResume()
        val maxWidth = resources.getDimension(R.dimen.bottom_sheet_max_width_default)
        // A dimension of 1px or less leaves the sheet at its default width. A value of 0, for
        // example, skips setLayout entirely.
        if (maxWidth > 1f) {
            dialog?.window?.setLayout(maxWidth.toInt(), WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        const val TAG = "de.ixsatro.ttf.res.sort_and_filter"
    }
}
