/*
 * Adds a garbage-collection pass to the in-memory design-run table store, driven by the flow ids
 * that the flow collector reports. markGarbage removes those flows from both lookup maps under the
 * repository mutex and holds their table records in garbageItems. getGarbageIds then reports those
 * records' user table ids, and sweepGarbage forgets them, so the three calls run in that order.
 */
package ai.garrovio.backend.repositories.jobrun.design

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.types.identifiers.FlowId

import kotlinx.coroutines.sync.withLock

class DesignRunTablesRepositoryInMemoryWithGC(
    connectorProvider: ConnectorProvider,
    private val flowGarbageCollector: GarbageCollector<FlowId>,
) : DesignRunTablesRepositoryInMemory(connectorProvider), DesignRunTablesGarbageCollector {

    override fun canCollectGarbage(): Boolean = true

    override fun garbageCollectionOrder(): Int = 2

    override suspend fun markGarbage() {
        val flowIdsToDelete = flowGarbageCollector.getGarbageIds()

        if (flowIdsToDelete.isEmpty())
            return

        // Drop the tables of collected flows and keep them until they are swept
        repositoryMutex.withLock {
            garbageItems += flowIdsToDelete.mapNotNull { flowId ->
                byFlowIdAndNodeReference.remove(flowId)
                // Only the fetch-id map's records are kept; a flow missing from that map yields
                // null, and mapNotNull skips it.
                byFlowIdAndFetchId.remove(flowId)?.values
            }.flatten()
        }
    }

    override suspend fun getGarbageIds(): Set<UserTableId> =
        garbageItems.mapTo(HashSet(garbageItems.size)) { it.userTableId }

    override suspend fun sweepGarbage() {
        garbageItems.clear()
    }
}
