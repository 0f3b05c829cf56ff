/*
 * Starts a job run and rejects it if the declared graph contains draft nodes. Otherwise it
 * compiles the graph and rejects it when any non-source node reports errors. Each rejection
 * finishes the job-run state with an error message and yields null; otherwise the compiled graph
 * is returned. The draft check must run first because it is what starts the job-run state.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.identifiers.FlowId

class JobRunCompiler(
    private val graphCompiler: GraphCompiler,
    private val jobRunErrorHandler: JobRunErrorHandler,
    private val jobRunStatesManager: JobRunStatesManager,
    private val graphDeclaration: GraphDeclaration,
    private val flowId: FlowId
) {

    suspend fun compileAndCheck(): CompiledGraph? {
        if (prepareJobRunStartAndCheckDraft()) {
            jobRunStatesManager.finishJobRunStateWithError(
                message = "Can't run job for ${flowId.display()}: Graph has draft nodes"
            )
            return null
        }

        val compiledGraph = graphCompiler.compile()

        // source nodes are excluded from the error check
        val hasErrors = jobRunErrorHandler.checkErrors(compiledGraph) { node: Node -> node !is SourceNode }
        if (hasErrors) {
            jobRunStatesManager.finishJobRunStateWithError(
                message = "Nodes have errors on start: ${compiledGraph.highlighters.errorMessages}"
            )
            return null
        }

        return compiledGraph
    }

    /**
     * Always starts the job-run state, even when there are no drafts. With drafts it records an
     * error counting them, for example three drafts give "3 node(s) are in draft state", and
     * returns true.
     */
    private suspend fun prepareJobRunStartAndCheckDraft(): Boolean {
        jobRunStatesManager.startJobRunState()
        val draftNodes = graphDeclaration.draftNodes
        if (draftNodes.isEmpty()) {
            return false
        }

        jobRunStatesManager.finishJobRunStateWithError(
            message = "${draftNodes.size} node(s) are in draft state"
        )
        return true
    }
}
