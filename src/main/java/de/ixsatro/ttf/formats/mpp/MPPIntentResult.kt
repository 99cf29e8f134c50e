/*
 * Result of a successful MPP load, carrying the Intent with the exported extras.
 */
package de.ixsatro.ttf.formats.mpp

import android.content.Intent

data class MPPIntentResult(val intent: Intent) : MPPResult()
