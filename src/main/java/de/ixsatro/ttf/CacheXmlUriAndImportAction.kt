/*
 * Copies the XML behind a content URI into a cache file, detects its format and hands the file to
 * the matching view-model import. Unknown or unreadable content clears the updating flag, deletes
 * the cached file and posts the URI to unknownXmlFile, and importScope is reset to null however
 * the function ends.
 */
package de.ixsatro.ttf

import android.content.Context
import android.net.Uri

import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.MSPDIXMLFile
import de.ixsatro.ttf.formats.PSXMLFile

import java.io.FileInputStream

internal suspend fun cacheXmlUriAndImportAction(
    context: Context,
    uri: Uri,
    model: MainViewModel
) {
    try {
        val f = FormatUtils.getCacheFile(context)
        val ex = FormatUtils.copyUriToFile(uri, f, context)
        // A failed copy ends the import with its error and clears the updating flag; the
        // finally block still clears importScope.
        if (ex != null) {
            model.importException.postValue(ex)
            model.setIsUpdating(false)
            return
        }
        // A read or parse failure while detecting the type gives null, which falls into the
        // unknown-format branch.
        val type = try {
            val ins = FileInputStream(f)
            ins.use {
                FormatUtils.getXmlType(it)
            }
        } catch (e: Exception) {
            null
        }
        if (type == MSPDIXMLFile) {
            model.importMSPDIFromStream(f)
        } else if (type == PSXMLFile) {
            model.importNativeXmlFromStream(f)
        } else {
            model.setIsUpdating(false)
            f.delete()

            model.unknownXmlFile.postValue(uri)
        }
    } finally {
        model.importScope = null
    }
}
