package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBRawStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.JoinNodeWithDictionaryQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.NodeDictionaryViewQueryBuilder
import ai.garrovio.backend.dataflow.processing.expression.buildFilterQuery
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.DropMaterializedViewQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.sampling.SamplingUtils
import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

class DesignNodeQueryManager(private val dataImageManager: DataImageManager) : NodeQueryManager() {
    private fun executeDestinationNode(
        node: DeclaredDestinationNode,
        compiledSourceInfo: SourceInfo,
        nodeTable: Table,
    ): Sequence<DesignDBInsertStatement> {
        val destNodeDeclaration = node.declaration as DestinationNode
        val columns = if (destNodeDeclaration.onlyPrimitiveColumns) {
            val primitiveColumns = compiledSourceInfo.sourceNodePhysicalTableSchema.nonPreviewFields.mapNotNull { col ->
                if (col.type.isPrimitiveType()) col.name
                else null
            }.toHashSet()

            compiledSourceInfo.sourceColumns.filter { primitiveColumns.contains(it.logicalName) }
        } else {
            compiledSourceInfo.sourceColumns
        }

        val insertCols = compiledSourceInfo.tableToSelectDataFrom.addMetaAndSelect(columns = columns)
        return sequenceOf(
            DesignDBInsertStatement(
                table = nodeTable,
                insertColsQuery = insertCols,
            )
        )
    }

    private fun executeEditableSourceNode(
        node: DeclaredEditableSourceNode, nodeTable: Table,
    ): Sequence<DesignDBInsertStatement>? {
        val sql = node.data.map { row ->
            row.zip(node.importedFields).map { (value, field) ->
                DBDesignQueries.literalValueQuery(value, field.type)
            }
        }
        if (sql.isEmpty() || sql.all { it.isEmpty() }) {
            return null
        }
        return sequenceOf(
            DesignDBInsertStatement(
                table = nodeTable,
                insertColsQuery = DBDesignQueries.valuesQuery(sql, nodeTable, true),
            )
        )
    }

    private fun executeExternalAPINode(
        compiledSourceInfo: SourceInfo,
        node: DeclaredExternalAPINode,
        nodeTable: Table,
        dictionary: NodeDictionary?,
        expressionCompiler: ExpressionCompiler,
        settings: FlowSettings,
    ): Sequence<AppDBStatement> {
        val tableToSelectDataFrom = compiledSourceInfo.tableToSelectDataFrom
        val sourceColumns = compiledSourceInfo.sourceColumns
        if (dictionary == null || dictionary.mapping.isEmpty()) {
            // Without dictionary values, select the source columns plus an extra null column
            return sequenceOf(
                DesignDBInsertStatement(
                    table = nodeTable,
                    insertColsQuery = tableToSelectDataFrom.addMetaAndSelect(
                        columns = sourceColumns + Null,
                    ),
                )
            )
        }
        val dictionaryView =
            NodeDictionaryViewQueryBuilder(
                dictionary,
                node,
                expressionCompiler,
                settings,
                sourceColumns
            ).build()
        if (dictionaryView == null) {
            logger.error { "No dictionary values provided for ${node.declaration.logName()}" }
            return sequenceOf(
                DBDesignQueries.insertStatementWithEmptyColumns(
                    nodeTable,
                    sourceColumns,
                    tableToSelectDataFrom
                )
            )
        }

        val fromQuery = JoinNodeWithDictionaryQueryBuilder(
            dictionary,
            node,
            expressionCompiler,
            settings,
            sourceColumns,
            tableToSelectDataFrom,
        )
            .withCalculatedColumns(nodeTable.filterOutIdColumns())
            .build()

        return sequenceOf(
            DesignDBRawStatement(dictionaryView),
            DesignDBInsertStatement(table = nodeTable, insertColsQuery = fromQuery),
            DesignDBRawStatement(DropMaterializedViewQuery(dictionaryView.dictionaryId))
        )
    }

    private suspend fun executeFileSourceNode(
        node: DeclaredFileSourceNode,
        nodeTable: Table,
        db: Database,
        expressionCompiler: ExpressionCompiler,
        flowSettingsWithParams: FlowSettings
    ): Sequence<DesignDBInsertStatement>? {
        if (node.dataImage.id.isEmpty()) return null
        val prevStepTable = dataImageManager.getPhysicalTable(
            isEmbedded = db.isEmbedded,
            dataImageID = node.dataImage.id,
            createIfNeeded = true
        ).table

        val sourceColumns = prevStepTable.filterOutIdMetaColumns()
        val destColumn = nodeTable.filterOutIdMetaColumns()

        if (sourceColumns.size != destColumn.size) {
            logger.error { "While file source execution we received wrong file schema, retry processing" }
            error("Different source file and destination table schemas - retry")
        }

        val sourceCols = sourceToDestColumns(
            flowSettingsWithParams,
            node,
            sourceColumns,
            destColumn,
            db,
            expressionCompiler
        )

        if (sourceCols.isEmpty()) {
            logger.error { "No columns has been selected for FileSourceNode: ${node.declaration.logName()}" }
            return null
        }

        val query = SamplingUtils.newSample(
            sourceTable = prevStepTable,
            index = nodeTable,
            db = db,
            sample = flowSettingsWithParams.sample(),
            sourceCols = sourceCols
        ) ?: return null

        return sequenceOf(
            DesignDBInsertStatement(
                table = nodeTable,
                insertColsQuery = query
            )
        )
    }

    private fun executeFilterNode(
        compiledSourceInfo: SourceInfo,
        node: DeclaredFilterNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettingsWithParams: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        val tableToSelectDataFrom = compiledSourceInfo.tableToSelectDataFrom
        val sourceColumns = compiledSourceInfo.sourceColumns
        val sourceResolve = compiledSourceInfo.sourceResolve
        val expression = node.filterExpression.parsedExpression
        if (expression == null || node.mode == FilterMode.DoNothing) {
            return sequenceOf(
                DesignDBInsertStatement(
                    table = nodeTable,
                    insertColsQuery = tableToSelectDataFrom.addMetaAndSelect(sourceColumns),
                )
            )
        }

        return sequenceOf(
            DesignDBInsertStatement(
                table = nodeTable, insertColsQuery = buildFilterQuery(
                    expressionCompiler = expressionCompiler,
                    sourceResolve = sourceResolve,
                    table = tableToSelectDataFrom,
                    expression = expression,
                    settings = flowSettingsWithParams,
                    node = node,
                    sourceColumns = sourceColumns,
                    nodeTable = nodeTable,
                    true,
                )
            )
        )
    }

    companion object {
        internal val logger = KotlinLogging.logger { }
    }
}
