/*
 * Turns a raw JSON string from an API table node into a SQL query that fills the node's table. The
 * output field's type decides whether the string is parsed as a JSON array or object. Once it is
 * parsed, the node's selected path and selected type decide between one row holding a structure or
 * scalar and one row per array element. An unparsed string is inserted as it is.
 */
package ai.garrovio.backend.dataflow.processing.expression

import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OneRowValuesQuery
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.settings.flow.FlowSettings

fun apiTableNodeWithParsedJsonQuery(functionProvider: FunctionProvider, rawJsonValue: String, node: DeclaredAPITableNode, nodeTable: Table, flowSettings: FlowSettings): Query {
    val valueLiteral = stringLiteral(rawJsonValue)

    // Only array and object output types are parsed; any other type gives null, which sends
    // control to the raw-literal branch at the end.
    val jsonParsed = when (node.outputField.type) {
        is ArrayType -> functionProvider.parseArray(valueLiteral)
        is ObjectType -> functionProvider.parseObject(valueLiteral)
        else -> null
    }
    // Only the array branch and the raw-literal branch use destinationColumns; the object and
    // scalar branches pass the whole nodeTable instead.
    val destinationColumns = nodeTable.filterOutIdColumns()

    if (jsonParsed != null) {
        val targetType = node.selectedArrayType
        return when (targetType) {
            is ObjectType -> {
                val targetValue = functionProvider.jsonExtractStructure(jsonParsed, DBDesignQueries.stringJsonPath(functionProvider, node.selectedArrayPath.parsedExpression), targetType, false)
                DBDesignQueries.oneRowValuesQuery(targetValue, targetType, nodeTable)
            }
            is ArrayType -> {
                val targetArray = functionProvider.jsonExtractStructure(jsonParsed, DBDesignQueries.stringJsonPath(functionProvider, node.selectedArrayPath.parsedExpression), targetType, false)
                val elementType = targetType.fieldTypeOrDefault()
                // An array target is unnested into one row per element of its field type, while
                // the object and scalar branches each yield a single row.
                DBDesignQueries.unnestArrayQuery(functionProvider, targetArray, elementType, destinationColumns, flowSettings)
            }
            else -> {
                val targetValue = functionProvider.jsonExtract(jsonParsed, DBDesignQueries.stringJsonPath(functionProvider, node.selectedArrayPath.parsedExpression), targetType)
                DBDesignQueries.oneRowValuesQuery(targetValue, targetType, nodeTable)
            }
        }
    } else {
        // The unparsed string literal becomes the only value of a single row.
        return OneRowValuesQuery(listOf(valueLiteral), true, destinationColumns)
    }
}
