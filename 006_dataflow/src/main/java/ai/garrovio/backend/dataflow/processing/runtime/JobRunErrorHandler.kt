/*
 * Reports compile errors in a job run's graph to the run log and to the node table state.
 * checkErrors counts the nodes with errors among those passing a filter. It writes the count to
 * the run log and names each failing node by its type id and id in a warn log. The other two
 * methods record one node's error message in the run log first, then in the table state manager.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.tools.JacksonStringBuilder
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import io.github.oshai.kotlinlogging.KotlinLogging

class JobRunErrorHandler(
    jobDescriptor: JobRunDescriptor,
    private val jobRunLogger: JobRunLogRepository,
    private val nodeTableStateManager: NodeTableStateManager
) {

    private val jobRunId = jobDescriptor.id

    /**
     * The default filter checks every node. When no node has errors, it returns false and logs
     * nothing.
     */
    internal suspend fun checkErrors(compiledGraph: CompiledGraph, nodeFilter: (Node) -> Boolean = { true }): Boolean {
        val nodesToErrorCheck = compiledGraph.orderedNodes.filter { nodeFilter.invoke(it.declaration) }
        val nodesWithErrorsCount = nodesToErrorCheck.count { it.hasErrors }
        return if (nodesWithErrorsCount == 0) false
        else {
            jobRunLogger.appendJobRunLog(jobRunId, "$nodesWithErrorsCount node(s) have errors")
            val errorNodes =
                nodesToErrorCheck.filter { it.hasErrors }
                    .joinTo(JacksonStringBuilder(), ", ") {
                        "${it.declaration.introspectionDescriptor.typeId}(id=${it.id.id})"
                    }
                    .toString()
            logger.warn { "$nodesWithErrorsCount nodes have errors: $errorNodes" }
            true
        }
    }

    /**
     * It always returns null, and the Nothing? return type lets a call stand wherever any nullable
     * value is expected.
     */
    internal suspend fun handleNodeError(node: CompiledNode, compiledGraph: CompiledGraph): Nothing? {
        val nodeReference = node.nodeReference
        val errorMessage = "Node $node has compile errors:\n" + compiledGraph.highlighters.dumpByNode(node.id)
        jobRunLogger.appendJobRunLog(jobRunId, errorMessage)
        nodeTableStateManager.error(nodeReference, errorMessage)
        return null
    }

    /**
     * It does the same as handleNodeError, but the caller supplies the highlighter dump instead of
     * it being read from the compiled graph.
     */
    internal suspend fun generateTableStateError(declaredNode: CompiledNode, highlighterDump: String) {
        val nodeReference = declaredNode.nodeReference
        val message = "$declaredNode has compile errors:\n$highlighterDump"
        jobRunLogger.appendJobRunLog(jobRunId, message)
        nodeTableStateManager.error(nodeReference, message)
    }

    private companion object {

        private val logger = KotlinLogging.logger { }
    }
}
