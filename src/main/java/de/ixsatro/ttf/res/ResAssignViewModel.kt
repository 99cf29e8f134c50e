/*
 * Keeps the selected tab and the assigned and unassigned resource lists for an assignment screen
 * across configuration changes.
 */
package de.ixsatro.ttf.res

import androidx.lifecycle.ViewModel
import de.ixsatro.ttf.core.Resource

class ResAssignViewModel : ViewModel() {
    var selectedTabPosition = 0

    var assignedResources: List<Resource> =  emptyList()
    var unassignedResources: List<Resource> =  emptyList()
}
