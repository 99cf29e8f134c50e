/*
 * Collects a schedule's name, description, start, overdue flag and, for manual schedules only,
 * currency, then posts them as one PPData to the model.
 */
package de.ixsatro.ttf

fun loadProjectPropertyData(isManual: Boolean, prjId: Long, model: ScheduleViewModel) {
    val db = DB.get()
    // Non-manual schedules get two empty strings for currency code and symbol.
    val currencyCodeAndSymbol =
        when {
        isManual -> db.getCurrencyCodeAndSymbol(prjId)
            else -> arrayOf("", "")
        }
    var name = ""
    var description = ""
    // A null result leaves name and description empty.
    DB.get().getScheduleNameAndDescription(prjId)?.let {
        name = it.first
        description = it.second
    }
    val start = DB.get().queryScheduleStarttime(prjId)
    val isInOverdueList = DB.get().isInOverdueList(prjId)
    model.ppData.postValue(ScheduleViewModel.PPData(
        prjId, isManual, name, description, currencyCodeAndSymbol[0], currencyCodeAndSymbol[1], start, isInOverdueList
    ))
}
