package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

class NodeQueryExecutor(
    private val nodeTableStateManager: NodeTableStateManager,
    private val destinationStore: DestinationStore,
    private val jobRunLogger: JobRunLogRepository,
    internal val jobRunId: JobRunId,
    internal val flowId: FlowId,
) {
    private companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Generates the node's query or runs it, reporting progress, timing and the outcome to the
     * node table state, the destination store and the job run log. Returns null on failure.
     */
    internal suspend fun generateNodeQueryOrRunImpl(
        compiledGraph: CompiledGraph,
        node: CompiledNode,
        generatingQuery: Boolean = true,
        block: suspend () -> NodeQuery,
    ): NodeQuery? {
        val processDescription = if (generatingQuery) "generating node SQL" else "running"
        val declaredNodeReference = node.nodeReference
        nodeTableStateManager.progress(declaredNodeReference, processDescription)
        logger.info {
            "Started $processDescription $node, ${jobRunId.display()}, ${flowId.display()}"
        }
        @Suppress("TooGenericExceptionCaught")
        return try {
            checkNodeDependsOnCorrectNodes(node, compiledGraph)
            val (query, duration) = TimeSource.Monotonic.measureTimedValue { block() }

            if (duration > 1.seconds) {
                logger.warn(NodeQueryExecutorClosure(duration, processDescription, node, this))
            } else {
                logger.debug(NodeQueryExecutorClosure2(duration, processDescription, node, this))
            }

            nodeTableStateManager.success(declaredNodeReference)
            if (node is DeclaredDestinationNode) {
                destinationStore.updateDestination(node.id, DestinationState.Pending)
            }
            query
        } catch (error: Throwable) {
            nodeTableStateManager.error(declaredNodeReference, error.toString())
            if (node is DeclaredDestinationNode) {
                destinationStore.updateDestination(node.id, DestinationState.Failed)
            }
            jobRunLogger.appendJobRunLog(
                jobRunId,
                "Error $processDescription: ${node.id}, error: $error",
                error,
            )
            null
        }
    }
}
