/*
 * Imports preferences from a content provider whose first row and column hold a JSON object with
 * "s", "i", "l", "f" and "b" members. These map keys to string, int, long, float and boolean
 * values. Each group that is present is written through one editor into the default preferences. A
 * missing cursor, an empty result or a JSON parse error leaves the preferences unchanged.
 */
package de.ixsatro.ttf

import android.content.Context
import android.net.Uri

import org.json.JSONException
import org.json.JSONObject

internal fun copySharedPrefsFromFreeAction(
    context: Context
) {
    val c = context.contentResolver.query(
        Uri.parse("content://de.ixsatro.ttf.provider.MIGRATION_PREFS"),
        null,
        null,
        null,
        null
    )
    c?.use { cursor ->
        if (cursor.moveToFirst()) {
            // Only column 0 is read, and a row without any columns is ignored.
            if (cursor.columnCount > 0) {
                val text = cursor.getString(0)
                try {
                    val root = JSONObject(text)

                    val pref = MyApp.getDefaultPrefs()
                    val ed = pref.edit()
                    var o: JSONObject?
                    var keys: Iterator<String>
                    var k: String

                    o = root.optJSONObject("s")
                    if (o != null) {
                        keys = o.keys()
                        while (keys.hasNext()) {
                            k = keys.next()
                            ed.putString(k, o.optString(k))
                        }
                    }
                    o = root.optJSONObject("i")
                    if (o != null) {
                        keys = o.keys()
                        while (keys.hasNext()) {
                            k = keys.next()
                            // optInt and optLong convert numbers by truncation, so 2.7 would be
                            // stored as 2.
                            ed.putInt(k, o.optInt(k))
                        }
                    }
                    o = root.optJSONObject("l")
                    if (o != null) {
                        keys = o.keys()
                        while (keys.hasNext()) {
                            k = keys.next()
                            ed.putLong(k, o.optLong(k))
                        }
                    }
                    // JSON has no float type, so values are read as double and narrowed, e.g. 0.1
                    // becomes the nearest float 0.1f.
                    o = root.optJSONObject("f")
                    if (o != null) {
                        keys = o.keys()
                        while (keys.hasNext()) {
                            k = keys.next()
                            ed.putFloat(k, o.optDouble(k).toFloat())
                        }
                    }
                    o = root.optJSONObject("b")
                    if (o != null) {
                        keys = o.keys()
                        while (keys.hasNext()) {
                            k = keys.next()
                            ed.putBoolean(k, o.optBoolean(k))
                        }
                    }
                    // The puts take effect only here, after every group has been read, and apply
                    // writes them asynchronously.
                    ed.apply()
                } catch (e: JSONException) {
                    // malformed migration data is ignored
                }
            }
        }
    }

}
