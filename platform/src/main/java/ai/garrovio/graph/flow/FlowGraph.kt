package ai.garrovio.graph.flow

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import kotlinx.serialization.Serializable

/** A flow: its graph, its name and settings, and the job that runs it, when there is one. */
@Serializable
data class FlowGraph(
    val flowId: FlowId,
    val name: String,
    val flowJobId: FlowJobId?,
    val graph: GraphDeclaration,
    val exactFlowSettings: ExactFlowSettings,
)

/** A flow with the memory (dictionaries) of its nodes. */
@Serializable
data class FlowGraphWithMemory(
    val flowGraph: FlowGraph,
    val memory: GraphMemory,
)

/** A flow with the shape of its memory, as the front end gets it. */
@Serializable
data class FlowGraphWithMetaMemory(
    val flowGraph: FlowGraph,
    val memory: GraphMetaMemory,
)
