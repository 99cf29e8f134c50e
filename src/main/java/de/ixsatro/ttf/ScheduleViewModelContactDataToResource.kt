/*
 * Fills a resource's name and email from a contacts query when contacts permission is granted,
 * writing them to the database and to the in-memory resource.
 */
package de.ixsatro.ttf

import android.content.ContentResolver

import de.ixsatro.ttf.core.Resource

fun ScheduleViewModel.contactDataToResource(
    hasContactsPermission: Boolean,
    contentResolver: ContentResolver,
    newKey: String?,
    res: Resource
) {
    if (hasContactsPermission) {
        contentResolver.query(
            PSContentProvider.getUri(),
            arrayOf("NAME", "EMAIL"),
            newKey, null, null
        )?.use { cur ->
            val name = cur.extras.getString("NAME") ?: res.name
            val mails = cur.extras.getStringArrayList("EMAIL")
            // With no email list, or an empty one, the first address becomes an empty string.
            val firstEMail = mails?.firstOrNull() ?: ""
            // The database is updated first, and the in-memory fields below then take the same
            // values.
            DB.get().changeResource(res.id, name, -1, firstEMail, mails, null, null, null, -1L)
            res.name = name
            res.emailListJson = DB.get().emailListToJson(mails)
            res.eMail = firstEMail
            // Marks the project modified, but only if one is loaded.
            mProject?.setModifiedNow()
        }
    }
}
