package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.base.DeclaredNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.serialization.json.Json

class DesignNodeQueryManager(
    private val flowId: FlowId,
    private val dataImageManager: DataImageManager,
    private val designRunTableManager: DesignRunTableManager,
    private val tableManager: TableManager,
    private val connectorProvider: ConnectorProvider,
    private val suspendDatabaseMetaFetcher: SuspendDatabaseMetaFetcher,
    private val designRunManager: DesignRunManager,
    private val serializer: Json,
    private val nodeProcessingStorage: NodeProcessingStorage,
) : NodeQueryManager() {

    suspend fun executeNode(
        graph: CompiledGraph,
        memory: GraphMemory,
        parentGraph: CompiledGraph?,
        node: CompiledNode,
        dictionary: NodeDictionary?,
        nodeTable: Table,
        connector: Connector,
        nodeIsDraft: Boolean,
        nodeProcessingStorage: NodeProcessingStorage,
        setFetchStatus: suspend (DeclaredNodeReference, status: String) -> Unit,
    ) {
        logger.debug { "Start to execute node in Design Time: $node" }
        val expressionCompiler = connector.expressionCompiler

        val dependsOn = graph.getDependsOnDeclared(node.dependsOn)
        val flowSettings = updatedFlowSettings(graph, connector)
        val sortsGetter = { id: NodeId -> graph[id].getSorts().map { it.declaration } }
        val sourcesInfo = getSourcesInfo(dependsOn, node, nodeProcessingStorage)

        val singleSourceInfo = {
            requireNotNull(sourcesInfo.singleOrNull()) {
                "No singular source found for $node"
            }
        }

        val context = DesignNodeQueryContext(
            graph = graph,
            memory = memory,
            parentGraph = parentGraph,
            node = node,
            dictionary = dictionary,
            nodeTable = nodeTable,
            connector = connector,
            nodeIsDraft = nodeIsDraft,
            nodeProcessingStorage = nodeProcessingStorage,
            setFetchStatus = setFetchStatus,
            expressionCompiler = expressionCompiler,
            flowSettings = flowSettings,
            sortsGetter = sortsGetter,
            sourceInfoList = sourcesInfo,
            singleSourceInfo = singleSourceInfo
        )

        val dispatcher = DesignNodeQueryDispatcher(this)
        val queries = dispatcher.evaluate(context)

        val executionDb = connectorProvider.getDesignTimeDB().db

        if (queries != null) {
            val sampleSize = context.flowSettings.sample().samplingSizeOrDefault

            val sourceTableSamplingSize = if (node is DeclaredNode) {
                node.getSampleSourceTableLimit(sampleSize) ?: sampleSize
            } else {
                sampleSize
            }

            logger.debug { "Execute node query: $node" }

            val slowQueryThreshold = 1.seconds
            // When set, only slow queries are logged
            val warnOnly = true

            val now = TimeSource.Monotonic.markNow()

            DBDesignExecutor.openMultipleStatementsTransaction(
                timeZone = context.flowSettings.dateTime().timeZone,
                sortsGetter = context.sortsGetter,
                sourceInfoList = context.sourceInfoList,
                columnQueries = queries,
                limit = sourceTableSamplingSize,
                nodeName = node.declaration.logName(),
                db = executionDb
            )

            val elapsed = now.elapsedNow()

            if (elapsed > slowQueryThreshold) {
                logger.warn(DesignNodeQueryManagerClosure(elapsed, node))
            } else if (!warnOnly) {
                logger.debug(DesignNodeQueryManagerClosure2(elapsed, node))
            }

            logger.debug { "Finish to execute node query: $node" }
        }

        logger.debug { "Finish to execute node in Design Time: $node" }
    }

    companion object {
        private val logger = KotlinLogging.logger { }

        private const val WAIT_SCHEMA_MAX_ITERATIONS = 3
    }
}
