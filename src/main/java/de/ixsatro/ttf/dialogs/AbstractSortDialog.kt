package de.ixsatro.ttf.dialogs

import android.os.Bundle

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.ixsatro.ttf.core.Schedule

/**
 * Base for bottom-sheet sort dialogs; getSortArguments builds their arguments and getFragmentTag
 * gives the tag they are shown under.
 */
abstract class AbstractSortDialog : BottomSheetDialogFragment() {

    /**
     * @param prj schedule to get the values from
     * @return a Bundle with all values needed for this sort and filter call
     */
    abstract fun getSortArguments(prj: Schedule): Bundle

    /**
     * @return tag for the Fragment Manager.
     */
    abstract val fragmentTag: String

}
