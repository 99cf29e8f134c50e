/*
 * Holds a resource's identity fields along with two optional lists: availability periods and cost
 * periods. Every add re-sorts a list by its start. Callers can read availabilities clipped to a
 * range, find the cost period that covers a time or the next cost start, and call
 * fixResourceCostTimes to make the sorted cost periods abut from START_TIME to FINISH_TIME. Both
 * lists stay null until the first add, and most getters treat null and empty alike.
 */
package de.ixsatro.ttf.core

import java.util.Collections

class Resource(
    val id: Long,
    val externalUID: Long,
    val calendarId: Long,
    var type: Int,
    var name: String,
    var eMail: String?,
    var emailListJson: String?,
    var initials: String?,
    var group: String?,
    var code: String?,
    var lookupKey: String?
) {
    /**
     * Returns a read-only view, or null if no cost was ever added; a list emptied by deleteCost
     * still yields an empty view, unlike getAvailabilityList.
     */
    val costList: List<ResourceCost>?
        get() = mResCosts?.let { Collections.unmodifiableList<ResourceCost>(it) }
    private var mResCosts: ArrayList<ResourceCost>? = null
    private var mAvailabilities: ArrayList<Availability>? = null

    override fun toString(): String {
        return name
    }

    // without own availabilities the whole range min..max is available at 100 units
    fun getAvailabilityListWithDefault(min: Long, max: Long): List<Availability> {
        val ret = ArrayList<Availability>()
        if (mAvailabilities == null || mAvailabilities!!.isEmpty()) {
            ret.add(Availability(-1, min, max, 100))
        } else {
            for (avail in mAvailabilities!!) {
                // Each period is clipped to min..max. For example, period 50..200 with range
                // 100..150 becomes 100..150 with the period's units, while a period that ends at
                // or before min gives from >= to and is dropped.
                val from: Long = maxOf(min, avail.from)
                val to: Long = minOf(max, avail.to)
                if (from < to) {
                    ret.add(Availability(-1, from, to, avail.units))
                }
            }
        }
        return ret
    }

    fun getAvailabilityList(): List<Availability>? {
        return if (mAvailabilities == null || mAvailabilities!!.isEmpty()) {
            null
        } else Collections.unmodifiableList<Availability>(mAvailabilities)
    }

    fun getAvailability(id: Long): Availability? {
        return mAvailabilities?.firstOrNull { it.id == id }
    }

    /**
     * Duplicate ids are not rejected; getAvailability and deleteAvailability then act only on the
     * first match in start order.
     */
    fun addAvailability(id: Long, from: Long, to: Long, units: Int) {
        if (mAvailabilities == null) {
            mAvailabilities = ArrayList()
        }
        mAvailabilities!!.add(Availability(id, from, to, units))
        mAvailabilities!!.sort()
    }

    /**
     * Removes only the first availability with this id and reports whether one was found.
     */
    fun deleteAvailability(id: Long): Boolean {
        val it = mAvailabilities?.iterator() ?: return false
        while (it.hasNext()) {
            if (it.next().id == id) {
                it.remove()
                return true
            }
        }
        return false
    }

    fun addCost(id: Long, from: Long, to: Long, table: Int, rateStd: Float, rateStdFmt: Int, rateOvr: Float, rateOvrFmt: Int, costPerUse: Int) {
        addCost(ResourceCost(id, from, to, rateStd, rateStdFmt, rateOvr, rateOvrFmt, costPerUse, table))
    }

    /**
     * Sorting on every add keeps startTime order, which the lookups and fixResourceCostTimes below
     * depend on.
     */
    fun addCost(resCost: ResourceCost) {
        if (mResCosts == null) {
            mResCosts = ArrayList()
        }
        mResCosts!!.add(resCost)
        sortCostList()
    }

    fun deleteCost(id: Long) {
        val it = mResCosts?.iterator() ?: return
        while (it.hasNext()) {
            if (it.next().mId == id) {
                it.remove()
                return
            }
        }
    }

    private fun sortCostList() {
        mResCosts?.sort()
    }

    fun getResourceCost(id: Long): ResourceCost? {
        return mResCosts?.firstOrNull { it.mId == id }
    }

    fun hasCostData(): Boolean {
        return mResCosts != null && !mResCosts!!.isEmpty()
    }

    /**
     * The finish is exclusive, so at a shared boundary the later period wins. With periods 0..10
     * and 10..20, time 10 gives the second.
     */
    fun getResourceCostForTime(time: Long): ResourceCost? {
        return mResCosts?.firstOrNull { it.startTime <= time && it.finishTime > time }
    }

    /**
     * The list is sorted, so the first start later than time is the nearest. With none after it,
     * or no costs, FINISH_TIME is returned.
     */
    fun getFollowingResourceCostTime(time: Long): Long {
        return mResCosts?.firstOrNull { it.startTime > time }?.startTime ?: FINISH_TIME
    }

    /**
     * Returns only the costs whose times changed, each once thanks to the set. With sorted periods
     * A then B, A's start becomes START_TIME, A's finish becomes B's start, and B's finish becomes
     * FINISH_TIME.
     */
    fun fixResourceCostTimes(): Set<ResourceCost> {
        val modified: MutableSet<ResourceCost> = LinkedHashSet()
        if (mResCosts != null && !mResCosts!!.isEmpty()) {
            val end: Int = mResCosts!!.size
            var prevCost: ResourceCost = mResCosts!!.get(0)
            if (prevCost.startTime != START_TIME) {
                prevCost.startTime = START_TIME
                modified.add(prevCost)
            }
            // Each period's finish is set to the next period's start, which closes gaps and trims
            // overlaps.
            for (i in 1 until end) {
                val cost: ResourceCost = mResCosts!!.get(i)
                if (prevCost.finishTime != cost.startTime) {
                    prevCost.finishTime = cost.startTime
                    modified.add(prevCost)
                }
                prevCost = cost
            }
            if (prevCost.finishTime != FINISH_TIME) {
                prevCost.finishTime = FINISH_TIME
                modified.add(prevCost)
            }
        }
        return modified
    }

    /**
     * Ordered by from only, so periods that start together compare equal.
     */
    class Availability(val id: Long, var from: Long, var to: Long, var units: Int) :
        Comparable<Availability> {
        override fun compareTo(other: Availability): Int {
            return from.compareTo(other.from)
        }
    }

    companion object {
        const val TYPE_MATERIAL = 0
        const val TYPE_WORK = 1
        const val TYPE_COST = 2
        private const val START_TIME = 441759600000L
        private const val FINISH_TIME = 2524600746000L
        /**
         * One buffer is shared by every call and is cleared before each call returns.
         */
        private val mResAssSb: StringBuilder = StringBuilder()

        @JvmStatic
        fun getResAssignmentStr(mResAssignment: List<Resource?>?): String {
            if (mResAssignment != null && !mResAssignment.isEmpty()) {
                for (res in mResAssignment) {
                    mResAssSb.append(if (res == null) "" else res.name).append(", ")
                }
                // Drops the trailing ", " left after the last name.
                mResAssSb.setLength(mResAssSb.length - 2)
            }
            val ret = mResAssSb.toString()
            mResAssSb.setLength(0)
            return ret
        }
    }
}
