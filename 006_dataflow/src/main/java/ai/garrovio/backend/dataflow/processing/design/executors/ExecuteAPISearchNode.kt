/*
 * Turns the stored responses of an API search node into insert statements, one per dictionary
 * entry. executeAPISearchNode walks the entries in order and passes each raw JSON value, its
 * status and a row id offset to unnestApiSearchEnrichmentQuery. That function asks
 * buildEntryPathJson for the parsed JSON and the path to read, then unnests the array found there
 * into one row per element. It then reads the requested fields from each element. An entry whose
 * query builder returns null produces no statement.
 */
package ai.garrovio.backend.dataflow.processing.design.executors

import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.buildUnnestJsonDictionaryFieldsQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.jsonUnnestFieldsQuery
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnnestArrayLiteralQuery
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.enrichment.domain.provider.EnrichmentJsonPathExpression
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.MainRoot

import kotlinx.serialization.encodeToString

/**
 * Shared for the whole file: its converter turns a dictionary into an array, and its parser turns
 * the result back into a JSON string.
 */
private val jsonPathUtils = JsonPathExpressionUtils.default

fun executeAPISearchNode(
    node: DeclaredAPISearchNode,
    nodeTable: Table,
    nodeDictionary: NodeDictionary?,
    expressionCompiler: ExpressionCompiler,
    flowSettings: FlowSettings,
): Sequence<DesignDBInsertStatement>? {
    val functionProvider = expressionCompiler.functionProvider
    // A missing or empty dictionary yields null rather than an empty sequence, so the caller can
    // tell there was nothing to search.
    if (nodeDictionary == null || nodeDictionary.mapping.isEmpty()) return null
    // Computed once and reused for every entry, so all inserts target the same non-id columns.
    val destinationColumns = nodeTable.filterOutIdColumns()
    // The first component of each mapping entry is ignored; for example, with maxRowsPerSearch =
    // 100 the third entry (index 2) gets offsetRowId 200. The sequence is lazy, so queries are
    // built only as it is consumed.
    return nodeDictionary.mapping.asSequence().mapIndexedNotNull { index, (_, rawJsonValue, status) ->
        // Each search result gets its own row id range
        val query = unnestApiSearchEnrichmentQuery(
            node,
            status,
            rawJsonValue,
            functionProvider,
            destinationColumns,
            flowSettings,
            index * node.maxRowsPerSearch
        )
        // A null query means the entry adds no rows, and mapIndexedNotNull drops it without
        // shifting the offsets of later entries.
        if (query != null) DesignDBInsertStatement(nodeTable, query) else null
    }
}

private fun unnestApiSearchEnrichmentQuery(
    node: DeclaredAPISearchNode,
    status: String,
    rawJsonValue: String,
    functionProvider: FunctionProvider,
    destinationColumns: List<Column>,
    flowSettings: FlowSettings,
    offsetRowId: Int,
): Query? {
    // The status field is only checked for presence here; the value written is the per-entry
    // status string.
    val statusField = node.statusField
    // May be null, in which case the whole response is parsed as an object and no path is applied.
    val jsonPath = node.enrichmentProviderQuery.outputPropertiesEntryPath

    val (json, path) = buildEntryPathJson(rawJsonValue, jsonPath, functionProvider)
    // Array elements are typed as strings at this point and are cast to objects only after
    // unnesting.
    val arrayOfObject = functionProvider.jsonExtractStructure(
        input = json,
        jsonPath = DBDesignQueries.stringJsonPath(functionProvider, path),
        typetargetType = ArrayType.stringArray,
        constructsArray = false
    )
    // Produces one row per array element, and the element is exposed as
    // UnnestArrayLiteralQuery.unnestedArrayColumn.
    val unnestQuery = DBDesignQueries.unnestArrayQuery(
        functionProvider,
        arrayOfObject,
        PrimitiveType.String,
        destinationColumns,
        flowSettings,
    )
    // An empty ObjectType carries no known schema, so field extraction must work from the unnest
    // field definitions alone.
    val jsonColumn = Cast(UnnestArrayLiteralQuery.unnestedArrayColumn, ObjectType.empty)
    val jsonFields = jsonUnnestFieldsQuery(
        unnestFields = node.unnestFields,
        functionProvider = functionProvider,
        jsonSourceColumn = jsonColumn,
        mainObjectType = ObjectType.empty
    )
    // Only the compiled expressions are kept, in the map's iteration order.
    val jsonColumns: List<Expression> = jsonFields.values.map { it.expression }
    // The order is raw response, then unnested fields, then the status literal, and it is handed
    // over together with destinationColumns.
    val selectedColumns = buildList(destinationColumns.size) {
        if (node.saveRawResponse) {
            add(jsonColumn)
        }
        addAll(jsonColumns)
        if (statusField != null) {
            add(stringLiteral(status))
        }
    }
    // There is no parent table here, so aliased is null and the unnest query is the only row
    // source.
    return buildUnnestJsonDictionaryFieldsQuery(
        destinationColumns = destinationColumns,
        selectedColumns = selectedColumns,
        aliased = null,
        joinWithDictionary = unnestQuery,
        offsetRowId = offsetRowId
    )
}

private fun buildEntryPathJson(
    rawJsonValue: String,
    jsonPath: EnrichmentJsonPathExpression?,
    functionProvider: FunctionProvider,
): Pair<Expression, JsonPath?> {
    val json: Expression
    val path: JsonPath?
    if (jsonPath == null) {
        json = functionProvider.parseObject(stringLiteral(rawJsonValue))
        path = null
    } else {
        // When the dictionary is converted, the re-encoded array replaces the payload, and the
        // configured path would no longer match it.
        val (jsonValue, usedJsonPath) = if (jsonPath.transformDictionaryToArray) {
            // The dictionary becomes a top-level array, so the entries are read from the root
            val rawJsonArray = jsonPathUtils.convertObjectToArray(
                payload = rawJsonValue,
                dictionaryJsonPath = jsonPath.path,
                dictKeyResultName = jsonPath.transformedDictionaryKeyName,
            )
            val rawJson = jsonPathUtils.jsonParser.encodeToString(rawJsonArray)
            rawJson to MainRoot.empty
        } else {
            rawJsonValue to jsonPath.jsonPath
        }
        val jsonValueLiteral = stringLiteral(jsonValue)
        // The parse function is chosen from the first non-blank character; for example, "
        // [{...}]" is parsed as an array and "{...}" as an object.
        val isArray = jsonValue.trimStart().startsWith('[')
        json = if (isArray) functionProvider.parseArray(jsonValueLiteral)
        else functionProvider.parseObject(jsonValueLiteral)
        path = usedJsonPath
    }
    return json to path
}
