package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.graph.declared.CompiledGraph
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class NodeQueryExecutor {
    /**
     * Builds the executors for every separate execution of the compiled graph. All but the last
     * separate execution are appended and run right away; the executors of the last one are returned.
     * On failure the collected drop statements are run against the connector before rethrowing.
     */
    suspend fun generateExecutorList(
        compiledGraph: CompiledGraph,
        connector: Connector,
        containsViews: Boolean,
        tableCreationConfig: TableCreationConfig,
        prevDropSQL: List<String>,
        appendSQL: suspend (List<RuntimeExecutor>) -> Unit
    ): ExecutorList {
        val materializationThreads = compiledGraph.toMaterializationThreadList()
        val separateExecutions = materializationThreads.separateExecutions()

        var finalElement: List<RuntimeExecutor> = listOf()
        val systemDropSQL: MutableList<String> = prevDropSQL.toMutableList()
        val destinationDropSQL: MutableList<String> = mutableListOf()

        try {
            // Each separate execution should be processed separately
            separateExecutions.forEachIndexed { index, (threadsForSeparateExecution) ->
                val executors: MutableList<RuntimeExecutor> = mutableListOf()
                threadsForSeparateExecution.forEach { (node, prevNodesList) ->
                    val executor = generateExecutor(
                        prevNodesList,
                        node,
                        containsViews,
                        tableCreationConfig,
                        compiledGraph,
                        connector,
                        systemDropSQL,
                        destinationDropSQL
                    )

                    if (executor != null) executors.add(executor)
                }

                val executorsWithTimeZone = executors.setTimezone(compiledGraph.flowSettings, connector)
                if (index == separateExecutions.lastIndex) {
                    finalElement = executorsWithTimeZone
                } else {
                    appendSQL(executorsWithTimeZone)
                    DBRuntimeExecutor.jobRunExecuteExecutors(connector, executorsWithTimeZone)
                }
            }
        } catch (t: Throwable) {
            logger.catching(t)

            DBRuntimeExecutor.cleanupExternalSystemTable(connector, (systemDropSQL + destinationDropSQL))

            throw t
        }

        val cleanUpDropStatements = if (!containsViews) systemDropSQL else emptyList()

        return ExecutorList(finalElement, cleanUpDropStatements, destinationDropSQL)
    }

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
