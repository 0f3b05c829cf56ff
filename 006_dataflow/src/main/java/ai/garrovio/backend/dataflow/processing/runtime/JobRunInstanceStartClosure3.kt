/*
 * Suspend callable that runs one job run and turns any failure into a recorded error state. A
 * graph with an external connection is started on that connection with the views to clean up.
 * Otherwise the local executor runs it and enqueues work on the instance's task queue.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.graph.declared.CompiledGraph

internal class JobRunInstanceStartClosure3(
    private val compiledGraph: CompiledGraph,
    private val jobRunInstance: JobRunInstance,
    private val viewsToCleanUp: List<DBUnitPath>,
    private val deleteOnCompletion: Boolean
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        // Any Throwable from either path is caught below, stored as the job run's error state and
        // logged, never rethrown.
        try {
            val externalDBConnection = compiledGraph.externalConnection
            if (externalDBConnection != null) {
                jobRunInstance.startExternalJobRun(
                    externalDBConnection = externalDBConnection,
                    compiledGraph = compiledGraph,
                    viewsToCleanUp = viewsToCleanUp
                )
            } else {
                jobRunInstance.localJobRunExecutor.executeLocalJobRun(
                    rawCompiledGraph = compiledGraph,
                    deleteOnCompletion = deleteOnCompletion,
                    enqueueAction = jobRunInstance.tasks::enqueue
                )
            }
        } catch (e: Throwable) {
            val error = e
            // Only SQLExecutionException adds extra text: its description, then the failing SQL on
            // the next line; other errors add nothing.
            val additionalInfo = if (error is SQLExecutionException) {
                " while ${error.description}\n${error.sql}"
            } else {
                ""
            }
            jobRunInstance.jobRunStatesManager.finishJobRunStateWithError(
                error,
                "Error in job run$additionalInfo: ${error.message}"
            )
            JobRunInstance.logger.error(error) { "Error in job run: ${error.message}" }
        }
    }
}
