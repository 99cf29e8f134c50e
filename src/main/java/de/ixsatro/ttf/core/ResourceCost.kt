/*
 * Describes one cost period of a resource, with standard and overtime rates. Each rate has a
 * format code that the per-minute getters turn into a divisor. Costs sort by startTime. The init
 * block replaces an inverted range, or a start before START_TIME, with the full
 * START_TIME..FINISH_TIME span.
 */
package de.ixsatro.ttf.core

class ResourceCost(
    @JvmField val mId: Long,
    starttime: Long,
    finishtime: Long,
    var rateStandard: Float,
    var rateStandardFormat: Int,
    var rateOvertime: Float,
    var rateOvertimeFormat: Int,
    var costPerUse: Int,
    var table: Int = 0
) : Comparable<ResourceCost> {
    var startTime: Long
    var finishTime: Long

    override fun compareTo(other: ResourceCost): Int {
        return startTime.compareTo(other.startTime)
    }

    /**
     * For example, rateStandard 120 with format 2 gives 120 / 60 = 2. Codes not listed, such as 1
     * or 6, use factor 1 and leave the rate unchanged.
     */
    val rateStandardPerMinute: Float
        get() = rateStandard * getRatePerMinuteFactor(rateStandardFormat)

    val rateOvertimePerMinute: Float
        get() = rateOvertime * getRatePerMinuteFactor(rateOvertimeFormat)

    // factor converting a rate in the given format to a rate per minute
    private fun getRatePerMinuteFactor(rateFormat: Int): Float {
        return when (rateFormat) {
            2 -> 1f / 60
            3 -> 1f / (60 * 24)
            4 -> 1f / (60 * 24 * 7)
            5 -> 1f / (60 * 24 * 30)
            7 -> 1f / (60 * 24 * 365)
            else -> 1f
        }
    }

    private companion object {
        /**
         * Same values as Resource's constants, which fixResourceCostTimes writes back into these
         * fields.
         */
        private const val START_TIME = 441759600000L
        private const val FINISH_TIME = 2524600746000L
    }

    /**
     * Both bounds are reset together, so a finish before its start is never kept. An equal start
     * and finish is accepted.
     */
    init {
        if (finishtime < starttime || starttime < START_TIME) {
            startTime = START_TIME
            finishTime = FINISH_TIME
        } else {
            startTime = starttime
            finishTime = finishtime
        }
    }
}
