package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.common.ResolveTableBuilder
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.errors.NodeStaleException
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.sampling.SamplingUtils
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.SQLException

class DesignNodeQueryManager(
    private val tableManager: TableManager,
    private val connectorProvider: ConnectorProvider,
    private val suspendDatabaseMetaFetcher: SuspendDatabaseMetaFetcher,
) : NodeQueryManager() {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    // Loads the database meta of the node's external table, reports its row count,
    // creates the external table and samples it into the node table.
    private suspend fun executeDatabaseSourceNode(
        node: DeclaredDatabaseSourceNode,
        nodeTable: Table,
        nodeIsDraft: Boolean,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        setFetchStatus: suspend (DeclaredNodeReference, String) -> Unit,
    ) {
        val (connection, _, schema, table) = node.externalTable
        if (schema.isBlank() || table.isBlank()) {
            throw NodeStaleException("No external connection for (NodeId=${node.id}, schema=${schema}, table=${table})")
        }
        val sourceNode = node.declaration
        val connectorMetaRequest = sourceNode.connectorMetaRequest ?: run {
            logger.error { "ConnectorMetaRequest for ${node.nodeReference.display()} was null, abort executeDatabaseSourceNode" }
            return
        }
        val dbMetaRequest =
            suspendDatabaseMetaFetcher.databaseMetaByConnector(connectorMetaRequest)
        val meta = dbMetaRequest.firstNotNullOfOrNull { it.meta } ?: run {
            logger.error { "Database Meta for $connectorMetaRequest was null, abort executeDatabaseSourceNode" }
            return
        }
        setFetchStatus(node.nodeReference, meta.rowsCount)
        val connector = connectorProvider.getConnectorById(connection.connectorId)
        val externalSourceTable = tableManager.createTableForExternalTable(node.nodeReference.display(), meta, connector.db.identifierManager)
        val selectedColumns = node.importedFields.map { it.name }.toSet()

        val convertedColumns = sourceToDestColumns(
            flowSettings,
            node,
            externalSourceTable.filterOutIdMetaColumns().filter { it.logicalName in selectedColumns },
            nodeTable.filterOutIdMetaColumns(),
            connector.db,
            connector.expressionCompiler,
            true
        )
        val resolveTable = ResolveTableBuilder.buildFromDeclarations(
            node.importedFields,
            externalSourceTable.filterOutIdColumns(),
        )
        val filter = node.filter?.parsedExpression?.let {
            val expression = expressionCompiler.toSqlExpression(
                resolveTable, externalSourceTable, it, flowSettings
            )
            DBDesignQueries.equalCondition(expression.expression)
        }
        try {
            SamplingUtils.newSampleExternal(
                sourceTable = externalSourceTable,
                sourceDB = node.externalTable,
                targetTable = nodeTable,
                targetConnection = connectorProvider.getDesignTimeDB().db,
                connector = connector,
                pathSettings = flowSettings,
                isDraft = nodeIsDraft,
                nodeReference = node.nodeReference,
                columnsTransforms = convertedColumns,
                filters = filter
            )
        } catch (e: SQLException) {
            logger.error { "External sampling error:" + e.message }
        }
    }
}
