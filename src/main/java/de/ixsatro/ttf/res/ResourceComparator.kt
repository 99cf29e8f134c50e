/*
 * Orders resources by name, ascending or descending, and can first group them by type. When
 * grouping is on, one of six rank tables places the three type groups. Settings are copied from
 * AbstractResFragment when the comparator is created and again on each update() call, so update()
 * must be called after those settings change.
 */
package de.ixsatro.ttf.res

import de.ixsatro.ttf.core.Resource

import java.util.Comparator

import kotlin.ranges.coerceIn

class ResourceComparator : Comparator<Resource> {
    override fun compare(o1: Resource, o2: Resource): Int
    {
        val result: Int
        if(groupByType) {
            // Each row ranks types 0, 1 and 2; with groupOrder 1 the row is [2, 0, 1], so type 1
            // comes first, then type 2, then type 0.
            val groupOrderArray = groupOrderValues[groupOrder]
            result = groupOrderArray[o1.type].compareTo(groupOrderArray[o2.type])
            if(result == 0) {
                return compareName(o1.name, o2.name)
            }
        } else
            return compareName(o1.name, o2.name)

        return result
    }

    fun update() {
        groupByType = AbstractResFragment.groupByType
        // Keeps the index within the six rows of groupOrderValues.
        groupOrder = AbstractResFragment.groupOrder.coerceIn(0, 5)
        nameAscending = AbstractResFragment.sortNameAscending
    }

    private val groupOrderValues = arrayOf(
        arrayOf(1, 0, 2),
        arrayOf(2, 0, 1),
        arrayOf(0, 1, 2),
        arrayOf(0, 2, 1),
        arrayOf(2, 1, 0),
        arrayOf(1, 2, 0)
    )

    private var groupByType = AbstractResFragment.groupByType
    private var groupOrder = AbstractResFragment.groupOrder
    private var nameAscending = AbstractResFragment.sortNameAscending

    /**
     * Runs after the property initializers above, so the raw groupOrder is replaced by its clamped
     * value.
     */
    init { update() }

    private fun compareName(name1: String, name2: String) : Int
    {
        // Case-sensitive String.compareTo; the sign flips for descending order.
        return name1.compareTo(name2) * if(nameAscending) 1 else -1
    }
}
