/*
 * Tracks the destination results of one job run in memory, saves them through the job run
 * repository and pushes each change out through the states manager. The list is seeded either from
 * graph nodes, which saves it at once, or from the copy already saved for this run. Later calls
 * only replace entries whose node id is already in the list, so nodes missing from the seed have
 * no effect. Per-node state updates save by default, while the rewrite methods reset entries to
 * Pending with fresh meta and leave saving to updateDestinations or a later saveDestinations call.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.common.toLocalDestinationMeta
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.api.run.DatabaseDestinationMeta
import ai.garrovio.graph.api.run.DestinationMeta
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.nodes.base.NodeWithDestination
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

class DestinationStore(
    private val jobRunId: JobRunId,
    private val jobRunRepository: JobRunsRepository,
    private val jobRunStatesManager: JobRunStatesManager,
) {

    /**
     * Always replaced as a whole, never changed in place; every update maps over it, so its size
     * and order stay as seeded.
     */
    private var dataDestinations: List<DestinationNodeResult> = listOf()

    suspend fun updateDestination(
        nodeId: NodeId,
        state: DestinationState,
        meta: DestinationMeta? = null,
        doSave: Boolean = true
    ) {
        // Only entries with a matching node id change; if none match, the list stays the same but
        // the state is still emitted and saved when doSave is set. A null meta keeps the old one,
        // so a node moved to a new state without meta keeps its destination details.
        dataDestinations =
            dataDestinations.map { destination ->
                if (destination.nodeId == nodeId) {
                    destination.copy(
                        nodeId = destination.nodeId,
                        name = destination.name,
                        meta = meta ?: destination.meta,
                        state = state
                    )
                } else {
                    destination
                }
            }

        // Passing false lets a caller apply several updates and persist them once through
        // saveDestinations.
        if (doSave) {
            saveDestinations()
        }
        // Emitted even when the save was skipped, so observers can see state that is not yet
        // persisted.
        jobRunStatesManager.emitCurrentJobRunState()
    }

    private suspend fun rewriteDestination(node: DeclaredDestinationNode, meta: DestinationMeta) {
        dataDestinations =
            dataDestinations.map { destination ->
                if (destination.nodeId == node.id) {
                    // Unlike updateDestination, the name is taken from the declaration and the
                    // state goes back to Pending.
                    DestinationNodeResult(
                        nodeId = node.id,
                        name = node.declaration.name,
                        meta = meta,
                        state = DestinationState.Pending
                    )
                } else {
                    destination
                }
            }
        // Emits once per rewritten entry but does not save.
        jobRunStatesManager.emitCurrentJobRunState()
    }

    suspend fun rewriteChartDestinations(materializationDest: Collection<DeclaredChartNode>) {
        materializationDest.forEach { chartNode ->
            rewriteDestination(node = chartNode, meta = chartNode.declaration.initiateDestinationMeta())
        }
    }

    suspend fun rewriteExternalDestinations(
        materializationDest: Collection<DeclaredDatabaseDestinationNode>
    ) {
        // The meta is built from the node's dataSource fields, with the connection type as the
        // data source.
        materializationDest.forEach { destinationNode ->
            rewriteDestination(
                node = destinationNode,
                meta = DatabaseDestinationMeta(
                    dataSource = destinationNode.dataSource.connection.type,
                    dataBase = destinationNode.dataSource.catalogName,
                    schema = destinationNode.dataSource.schemaName,
                    table = destinationNode.dataSource.tableName,
                    media = destinationNode.dataSource.type
                )
            )
        }
    }

    suspend fun rewriteMaterializedDestinations(
        materializationDest: Collection<DeclaredMaterializedNode>
    ) {
        // Same shape as the database case, but read from inDataSource.
        materializationDest.forEach { destinationNode ->
            rewriteDestination(
                node = destinationNode,
                meta = DatabaseDestinationMeta(
                    dataSource = destinationNode.inDataSource.connection.type,
                    dataBase = destinationNode.inDataSource.catalogName,
                    schema = destinationNode.inDataSource.schemaName,
                    table = destinationNode.inDataSource.tableName,
                    media = destinationNode.inDataSource.type
                )
            )
        }
    }

    suspend fun rewriteLocalDestinations(
        localFileDest: Collection<DeclaredFileDestinationNode>,
    ) {
        localFileDest.forEach { destinationNode ->
            rewriteDestination(
                node = destinationNode,
                meta = destinationNode.destinationFile.toLocalDestinationMeta()
            )
        }
    }

    suspend fun saveDestinations() {
        // Writes the whole current list under this run's id, not just the entries that changed.
        jobRunRepository.insertJobRunDataDestination(
            jobRunId,
            dataDestinations = dataDestinations
        )
    }

    suspend fun initDataDestination(destinationNodes: List<NodeWithDestination<*>>) {
        dataDestinations =
            destinationNodes
                .filterIsInstance<NodeWithDestination<*>>()
                .map { chartNode ->
                    DestinationNodeResult(
                        nodeId = chartNode.id,
                        name = chartNode.name,
                        meta = chartNode.initiateDestinationMeta(),
                        state = DestinationState.Pending
                    )
                }

        // Saved at once so the stored copy matches the new Pending seed before any updates arrive.
        saveDestinations()
    }

    suspend fun initSavedDataDestination() {
        // A null result from the repository leaves the store empty, so later updates and rewrites
        // match nothing.
        dataDestinations = jobRunRepository.getJobRunDataDestination(jobRunId) ?: listOf()
    }

    suspend fun updateDestinations(
        chartNodes: Collection<DeclaredChartNode>,
        databaseDestinationNodes: Collection<DeclaredDatabaseDestinationNode>,
        materializedNodes: Collection<DeclaredMaterializedNode>,
        localFileDestinationNodes: Collection<DeclaredFileDestinationNode>
    ) {
        // Each group is rewritten in turn, emitting state per node, then a single save persists
        // all of them.
        rewriteChartDestinations(chartNodes)
        rewriteExternalDestinations(databaseDestinationNodes)
        rewriteMaterializedDestinations(materializedNodes)
        rewriteLocalDestinations(localFileDestinationNodes)

        saveDestinations()
    }
}
