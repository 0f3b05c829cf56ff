/*
 * Orders FlowDescriptor values newest first by updatedAt, swapping the compareValues arguments so
 * later timestamps sort earlier.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import kotlin.comparisons.compareValues

class FlowGraphManagerFSGetRecentFlowsInlinedSortedByDescendingClosure : Comparator<FlowDescriptor> {
    override fun compare(a: FlowDescriptor, b: FlowDescriptor): Int {
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
