package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.errors.GPTGeneratedSQLException
import ai.garrovio.backend.dataflow.processing.expression.nestColumn
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOrder
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json

// Runs native SQL nodes and builds insert statements for nest-array, nest-object and pivot nodes.
class DesignNodeQueryManager(
    private val connectorProvider: ConnectorProvider,
    private val serializer: Json,
) : NodeQueryManager() {

    private companion object {
        private val logger = KotlinLogging.logger {}
    }

    internal suspend fun executeNativeSQLNode(
        sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
        sourcesInfo: Sequence<SourceInfo>,
        node: DeclaredNativeSQLNode,
        nodeTable: Table
    ) {
        val sql = node.sql
        if (sql.internalSQL.isBlank()) return

        val executionDb = this.connectorProvider.designTimeDB.db
        val sourceMap = sourcesInfo.associateBy { it.sourceNode }
        val replacements = sql.replacements.filter { sourceMap.containsKey(it.nodeId) }
        val systemToPhysical =
            replacements.flatMap {
                val source =
                    requireNotNull(sourceMap[it.nodeId]) { "Node was removed from sourceMap: ${it.nodeId}" }
                it.toList(
                    executionDb,
                    source.aliased as Table, // the aliased source is a table here
                    source.physicalSchema,
                )
            }.toMap()
        val sqlToRun = StringUtils.applySQLReplacements(sql.internalSQL, systemToPhysical)
        val query = DBDesignQueries.buildCustomQuery(sqlToRun, nodeTable)

        DBDesignQueries.generateInsertQueries(
            sortsGetter,
            sourcesInfo.toList(),
            query,
            executionDb,
            null,
        )

        try {
            DBDesignExecutor.executeNativeSql(
                executionDb,
                node,
                nodeTable,
                query,
                this.serializer
            )
        } catch (exception: IllegalStateException) {
            logger.info { "Native SQL error: ${exception.message}" }
            throw GPTGeneratedSQLException(exception.cause)
        }
    }

    private fun executeNestArrayNode(
        sourceInfo: SourceInfo,
        node: DeclaredNestArrayNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, sourcePhysicalSchema) = sourceInfo
        val fieldsToNest =
            node
                .fieldsToNest
                .mapNotNull { sourceResolveTable.getSourceColumn(it.name) }
                .toTypedArray()
        val newColumn = with(expressionCompiler.functionProvider) { jsonArray(*fieldsToNest) }
        val selectColumns =
            putInCorrectPosition(
                node.newField,
                sourceColumns,
                newColumn,
                sourcePhysicalSchema,
                true
            )
        return sequenceOf(DesignDBInsertStatement(nodeTable, aliased.addMetaAndSelect(selectColumns)))
    }

    private fun executeNestObjectNode(
        sourceInfo: SourceInfo,
        node: DeclaredNestObjectNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, sourcePhysicalSchema) = sourceInfo
        val newColumn =
            nestColumn(
                sourcePhysicalSchema,
                node,
                sourceResolveTable,
                expressionCompiler,
            )
        val selectColumns =
            putInCorrectPosition(
                node.newField,
                sourceColumns,
                newColumn,
                sourcePhysicalSchema,
                true
            )
        return sequenceOf(DesignDBInsertStatement(nodeTable, aliased.addMetaAndSelect(selectColumns)))
    }

    private fun executePivotNodeValuesAreColumns(
        sourceInfo: SourceInfo,
        node: DeclaredPivotNodeValuesAreColumns,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, sourceResolveTable) = sourceInfo
        val groupBy = node.groupBy
        val oldColumns =
            groupBy.map {
                sourceResolveTable.getSourceColumn(it.targetColumn.name) ?: Null
            }
        val orderBy = groupBy.toOrderByExpr(sourceResolveTable)

        val valuesAsColumns = node.valuesAsColumns
        val values = valuesAsColumns.values
        val valueColumns =
            if (values.isEmpty() && !node.noValueLoading) {
                sequenceOf(Null)
            } else {
                values.asSequence().flatMap {
                    executePivotNodeValuesAreColumnsLambda(
                        node,
                        sourceResolveTable,
                        aliased,
                        valuesAsColumns,
                        flowSettings,
                        expressionCompiler,
                        it,
                    )
                }
            }

        val selectColumns =
            buildList {
                add(systemRowNumberFunctionWithOrder(orderBy))
                addAll(oldColumns)
                addAll(valueColumns)
            }
        val mainStatement = DesignDBInsertStatement(
            nodeTable,
            aliased.addMetaAndSelect(selectColumns).groupBy(oldColumns).orderBy(orderBy)
        )

        val addTotalsStatement =
            if (node.addTotals && oldColumns.isNotEmpty()) {
                val columns = oldColumns.map(DBDesignQueries::castNullToColumn)
                val selectColumns =
                    buildList {
                        add(systemRowNumberFunctionWithOrder())
                        addAll(columns)
                        addAll(valueColumns)
                    }
                DesignDBInsertStatement(
                    nodeTable,
                    aliased.addMetaAndSelect(selectColumns)
                )
            } else {
                null
            }

        return sequenceOf(
            mainStatement,
            addTotalsStatement
        ).filterNotNull()
    }

}
