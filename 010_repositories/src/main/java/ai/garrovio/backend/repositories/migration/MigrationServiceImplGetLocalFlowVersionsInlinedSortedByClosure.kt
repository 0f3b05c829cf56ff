/*
 * Orders flow versions by the id inside flowVersionId through compareValues, which puts a null id
 * first.
 */
package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.flow.FlowInfo

class MigrationServiceImplGetLocalFlowVersionsInlinedSortedByClosure : Comparator<FlowInfo> {
    override fun compare(a: FlowInfo, b: FlowInfo) = compareValues(a.flowVersionId.id, b.flowVersionId.id)
}
