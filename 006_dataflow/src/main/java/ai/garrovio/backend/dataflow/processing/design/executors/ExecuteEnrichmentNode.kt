/*
 * Builds the database statements that fill an enrichment node's table from its parent's rows and
 * the node's dictionary of provider responses. Three early exits cover a node with no provider
 * query, an empty dictionary and a dictionary that yields no view, and each exit still writes rows
 * derived from the parent. Otherwise a materialized dictionary view is created and joined with the
 * parent alias. Requested JSON fields are read from the node's output column, with optional
 * merging into parent columns. The view is dropped after the insert, so the three statements must
 * run in the order returned.
 */
package ai.garrovio.backend.dataflow.processing.design.executors

import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBRawStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.JoinNodeWithDictionaryQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.NodeDictionaryViewQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.buildFilter
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.buildUnnestJsonDictionaryFieldsQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.columnReference
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.declareColumn
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.emptyNodeDictionaryQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.jsonUnnestFieldsQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.updateExistingNodeFieldsQuery
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.JsonColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.VarCharColumnType
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.DropMaterializedViewQuery
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

fun executeEnrichmentNode(
    sourceInfo: SourceInfo,
    node: DeclaredEnrichmentNode,
    nodeTable: Table,
    nodeDictionary: NodeDictionary?,
    expressionCompiler: ExpressionCompiler,
    flowSettings: FlowSettings,
): Sequence<AppDBStatement> {
    // Positional destructuring binds the third to sixth components of SourceInfo, so reordering
    // its properties would silently swap these values.
    val (_, _, parentAlias, parentSelect, parentAliasResolveTable, parentNodePhysicalSchema) = sourceInfo

    val functionProvider = expressionCompiler.functionProvider

    // Without a provider query, the parent rows are copied through with their meta columns and no
    // dictionary work is done.
    if (!node.enrichmentProviderQuery.exists) {
        return sequenceOf(
            DesignDBInsertStatement(
                nodeTable,
                parentAlias.addMetaAndSelect(parentSelect)
            )
        )
    }

    // Controls whether unnested fields overwrite matching parent columns instead of being
    // appended, both in the empty-dictionary path and below.
    val updateParentColumns = node.mergeExistingColumns
    // With no dictionary data, the helper still receives the unnest fields and merge flag so the
    // node table is filled from the parent alone.
    if (nodeDictionary == null || nodeDictionary.mapping.isEmpty()) {
        return emptyNodeDictionaryQuery(
            unnestFields = node.unnestFields,
            updateParentColumns = updateParentColumns,
            sourcePhysicalSchema = parentNodePhysicalSchema,
            sourceColumns = parentSelect,
            nodeTable = nodeTable,
            sourceTable = parentAlias,
        )
    }

    // The filter is resolved against the parent alias and is applied both to the dictionary join
    // and, when merging, to the updated parent columns.
    val filterExpression = buildFilter(
        columnReference(node.filterBy),
        expressionCompiler,
        parentAliasResolveTable,
        parentAlias,
        flowSettings
    )
    val statusField = node.statusField
    // The view query's dictionaryId is reused later to drop the same view.
    val dictionaryViewQuery = NodeDictionaryViewQueryBuilder(
        nodeDictionary = nodeDictionary,
        node = node,
        expressionCompiler = expressionCompiler,
        flowSettings = flowSettings,
        sourceColumns = parentSelect,
    )
        .withStatusField(statusField)
        .build()
    // A dictionary that yields no view is logged as an error, and parent rows are inserted with
    // the node's extra columns left empty.
    if (dictionaryViewQuery == null) {
        logger.error { "No dictionary values provided for ${node.declaration.logName()}" }
        return sequenceOf(DBDesignQueries.insertStatementWithEmptyColumns(nodeTable, parentSelect, parentAlias))
    }

    // Built from the same dictionary, filter and status field as the view, which it joins against
    // under the parent alias.
    val joinWithDictionaryQuery = JoinNodeWithDictionaryQueryBuilder(
        nodeDictionary = nodeDictionary,
        node = node,
        expressionCompiler = expressionCompiler,
        flowSettings = flowSettings,
        sourceColumns = parentSelect,
        sourceTable = parentAlias,
    )
        .withFilter(filterExpression)
        .withStatusField(statusField)
        .build()

    // The status column is read under the parent alias as a nullable string, because the join may
    // leave it without a value.
    val statusFieldColumn = statusField?.let {
        declareColumn(parentAlias, statusField, VarCharColumnType.nullable)
    }

    // The output field is referenced as a JSON column, and its declared type is used as the main
    // object type for field extraction.
    val jsonColumn: Column = declareColumn(parentAlias, node.outputField, JsonColumnType())
    val jsonFields = jsonUnnestFieldsQuery(
        unnestFields = node.unnestFields,
        functionProvider = functionProvider,
        jsonSourceColumn = jsonColumn,
        mainObjectType = jsonColumn.columnType.type
    )
    // In the merge case, the helper returns the parent column list with enriched values folded in,
    // plus any remaining field expressions.
    val (parentColumns, jsonColumns: List<Expression>) = if (updateParentColumns) {
        updateExistingNodeFieldsQuery(
            jsonFieldsCompiled = jsonFields,
            sourcePhysicalSchema = parentNodePhysicalSchema,
            sourceColumns = parentSelect,
            filterExpression = filterExpression,
        )
    } else {
        parentSelect to jsonFields.values.map { it.expression }
    }

    val destinationColumns = nodeTable.filterOutIdColumns()
    // The order here is parent columns, raw response, status, then fields, which differs from the
    // API search node's order.
    val selectedColumns: List<Expression> = buildList(destinationColumns.size) {
        addAll(parentColumns)
        if (node.saveRawResponse) {
            add(jsonColumn)
        }
        statusFieldColumn?.let { add(it) }
        addAll(jsonColumns)
    }

    // A null builder result ends with no statements at all, so the view is neither created nor
    // dropped; otherwise the view must exist before the insert reads it and is dropped only after.
    val unnestDictionaryJsonFieldsQuery = buildUnnestJsonDictionaryFieldsQuery(
        destinationColumns = destinationColumns,
        selectedColumns = selectedColumns,
        joinWithDictionary = joinWithDictionaryQuery,
        aliased = parentAlias
    ) ?: return emptySequence()

    // The dictionary view only lives for the duration of the insert
    return sequenceOf(
        DesignDBRawStatement(dictionaryViewQuery),
        DesignDBInsertStatement(nodeTable, unnestDictionaryJsonFieldsQuery),
        DesignDBRawStatement(DropMaterializedViewQuery(dictionaryViewQuery.dictionaryId))
    )
}
