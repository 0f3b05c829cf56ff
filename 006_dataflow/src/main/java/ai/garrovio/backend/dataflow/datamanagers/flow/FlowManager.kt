/*
 * Manages stored data flows by combining the flows repository with separate stores for graph
 * memory, node table views, flow settings and reports. Most methods pass one call straight to one
 * collaborator. Create, update, copy and delete touch several stores in a fixed order: the flow
 * record comes first, then data keyed by its flow id. Graph memory is stored apart from the flow,
 * so copying or deleting a flow must handle it explicitly. The logger, default name and name
 * generator sit in a companion object shared by every instance.
 */
package ai.garrovio.backend.dataflow.datamanagers.flow

import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.common.tools.idgenerator.MeaningfulIdsGenerator
import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManager
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowInfoWithMemory
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepository
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

class FlowManager(
    private val flowsRepository: FlowsRepository,
    private val graphMemoryRepository: GraphMemoryRepository,
    private val nodeTableViewRepository: NodeTableViewRepository,
    private val flowSettingsManager: FlowSettingsManager,
    private val flowGraphManager: FlowGraphManager,
    private val reportsManager: ReportsManager,
) {

    /**
     * Reads the name from the latest version returned by flow(), not from any chosen version.
     */
    suspend fun getFlowName(flowId: FlowId): String = flow(flowId).name

    suspend fun getFlowGraphWithMemory(flowId: FlowId, flowVersionId: FlowVersionId? = null): FlowGraphWithMemory =
        flowGraphManager.getFlowGraphWithMemory(flowId, flowVersionId)

    /**
     * Resolves through flow(flowId), so it always gives the latest version's graph, while the
     * overload below reads the exact version asked for.
     */
    suspend fun getGraphDeclaration(flowId: FlowId): GraphDeclaration = flow(flowId).graph

    suspend fun getGraphDeclaration(versionId: FlowVersionId): GraphDeclaration =
        flowsRepository.get(versionId).graph

    /**
     * A read here can write, because the repository creates a memory record when the flow has
     * none.
     */
    suspend fun getGraphMemory(flowId: FlowId): GraphMemory =
        graphMemoryRepository.getByFlowOrCreate(flowId)

    /**
     * Only the dictionaries are handed to the repository, and the method returns the argument it
     * was given rather than a value read back from the store.
     */
    suspend fun updateGraphMemory(flowId: FlowId, newMemory: GraphMemory): GraphMemory {
        graphMemoryRepository.update(flowId, newMemory.dictionaries.asList())
        logger.debug { "updated $flowId memory: ${newMemory.display()}" }
        return newMemory
    }

    suspend fun updateNodeDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary
    ): GraphMemory {
        // Unlike updateGraphMemory, this returns the memory the repository produced after merging
        // in the one dictionary.
        val newMemory = graphMemoryRepository.updateDictionary(flowId, dictionary)
        logger.debug { "updated $flowId dictionary: $dictionary" }
        return newMemory
    }


    suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        newGraphDeclaration: GraphDeclaration,
        async: Boolean = true,
        flowSettings: ExactFlowSettings? = null
    ) {
        // Settings are applied before the flow update. A null value skips this step and is also
        // passed on as null to the repository.
        if (flowSettings != null) {
            flowSettingsManager.withExactFlowSettings(flowId, flowSettings)
        }

        // Only the repository write is timed, so the settings step above never counts toward the
        // threshold.
        val (_, duration) = measureTimedValue {
            flowsRepository.updateFlow(flowId, name, newGraphDeclaration, flowSettings, async)
        }

        // only slow updates are logged
        val warnOnly = true
        // With warnOnly fixed to true, a 150 ms update logs a warning and an 80 ms update logs
        // nothing.
        if (duration > 100.milliseconds) {
            logger.warn(FlowManagerClosure(duration))
        } else if (!warnOnly) {
            logger.debug(FlowManagerClosure2(duration))
        }
    }

    /**
     * The flow is deleted first. If it has no memory record, the null-safe chain makes the memory
     * cleanup a no-op.
     */
    suspend fun deleteDataFlow(flowId: FlowId) {
        flowsRepository.deleteFlow(flowId)

        // delete memory
        graphMemoryRepository.getByFlowOrNull(flowId)?.id?.let { id ->
            graphMemoryRepository.delete(id)
        }
    }

    suspend fun getAllDataFlows(): List<FlowDescriptor> = flowGraphManager.getAllDataFlows()

    suspend fun getRecentFlows(): List<FlowDescriptor> = flowGraphManager.getRecentFlows()

    suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor> =
        flowsRepository.getFlowVersionDescriptors(flowId)

    suspend fun createFlow(
        dto: CreateFlowDto
    ): FlowId {
        val nodes = dto.nodes

        val draftNodes = mutableMapOf<NodeId, DraftNode>()
        // When isDraftNodes is set, each node gets an empty DraftNode keyed by its id, and nodes
        // sharing an id collapse into one entry. Otherwise the map passed to the repository stays
        // empty.
        if (dto.isDraftNodes) {
            nodes.forEach { node ->
                draftNodes[node.id] = DraftNode()
            }
        }

        // Obtain flow name: trimmed input, or a generated name if the input is blank or "Untitled flow"
        val flowName = if (dto.name.isNotBlank() && !dto.name.equals(DEFAULT_FLOW_NAME, ignoreCase = true)) {
            // For example, "  Sales  " becomes "Sales", while "" or "untitled FLOW" gets a
            // generated title-case id followed by " Flow".
            dto.name.trim()
        } else {
            "${meaningfulIdsGenerator.generateTitleCaseId()} Flow"
        }

        // A new flow starts with no description and no explicit settings.
        val flowId = flowsRepository.create(
            name = flowName,
            description = null,
            flowSettings = null,
            nodes = nodes,
            draftNodes = draftNodes
        )
        return flowId
    }

    suspend fun copyDataFlow(flowId: FlowId): FlowId {
        // The copy runs in order: flow, then report, then memory, because both later steps need
        // the new id this call returns.
        val newFlowId = flowsRepository.copyDataFlow(flowId)

        // copy report
        reportsManager.copyReport(
            originFlowId = flowId,
            targetFlowId = newFlowId,
            permissions = null
        )

        // copy memory
        val memory = graphMemoryRepository.getByFlowOrNull(flowId)
        // Memory is copied only if the source has a record. The copy keeps the source memory's
        // permissions, while the report copy above passes null permissions.
        if (memory != null) {
            graphMemoryRepository.create(
                flowId = newFlowId,
                dictionaries = memory.dictionaries.toList(),
                permissions = memory.permissions
            )
        }

        return newFlowId
    }

    /**
     * flow() and flowWithAddOns() differ only in the flag they pass to getLastVersion.
     */
    suspend fun flow(flowId: FlowId): FlowInfo =
        flowsRepository.getLastVersion(flowId, false)

    suspend fun flowWithAddOns(flowId: FlowId, report: ReportDescriptor? = null): FlowInfoWithMemory {
        val flow = flowsRepository.getLastVersion(flowId, true)
        val memory = graphMemoryRepository.getByFlowOrNull(flowId)
        // The report argument replaces the flow's report field in the returned copy, so the
        // default null clears it. The memory may also be null.
        return FlowInfoWithMemory(
            flow = flow.copy(report = report),
            memory = memory
        )
    }

    suspend fun getFlowPermissions(flowId: FlowId): UiPermissions? =
        flowsRepository.getFlowUiPermissionsOrNull(flowId)

    suspend fun updateFlowPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta
    ): UiPermissions =
        flowsRepository.updateFlowPermissions(
            flowId, permissionsDelta
        )

    suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId =
        flowsRepository.makeVersionActive(flowVersionId)

    suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId =
        flowsRepository.createFlowFromVersion(flowVersionId)


    /**
     * NodeTableViews
     */

    suspend fun getNodeTableViews(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        nodeTableViewRepository.getByNodeOrNull(flowId, nodeId)

    /**
     * A null id from the repository throws IllegalStateException with the node id in the message,
     * so callers never receive null.
     */
    suspend fun updateNodeTableViews(flowId: FlowId, nodeId: NodeId, views: ViewsToApply): NodeTableViewId =
        checkNotNull(nodeTableViewRepository.update(flowId, nodeId, views)) { "Views of node ${nodeId.id} were not stored" }


    private companion object {
        private val logger = KotlinLogging.logger {}
        private const val DEFAULT_FLOW_NAME = "Untitled flow"
        /**
         * Built lazily on first use, so the generator is only created once a flow needs a
         * generated name.
         */
        private val meaningfulIdsGenerator by lazy { MeaningfulIdsGenerator() }
    }

}
