/*
 * Context help entry holding a string resource id for a title.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.StringRes

data class ContextHelpDataHeader(@StringRes val titleStringId: Int) : ContextHelpData()
