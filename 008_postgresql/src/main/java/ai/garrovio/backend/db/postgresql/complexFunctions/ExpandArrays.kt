/*
 * Builds a PostgreSQL SELECT that turns chosen jsonb columns into SQL arrays and unnests them,
 * giving one output row per element. An inner subquery selects every expression as inner<i>,
 * converting the columns listed in arraysToExpand. The outer query renames each result to COL<i>,
 * taking expanded columns from unnest aliases placed after the subquery. Indices in arraysToExpand
 * are 1-based, so index 1 means selectColumns[0] and inner0.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType

class ExpandArrays(
    insertColumns: List<Column>,
    private val arraysToExpand: List<Pair<Int, FieldType>>,
    val sourceTable: Table?,
    val selectColumns: List<Expression>
) : Query(insertColumns) {

    /**
     * Maps a 1-based column index to the element type used to convert that column.
     */
    private val arraysMap = arraysToExpand.toMap()
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        // Here we make a 2-step query:
        // the inner step selects the original columns as inner<i>, converting the jsonb arrays to SQL arrays,
        // and the outer step selects them again as COL<i>, expanding the arrays with UNNEST

        appendWithStatements(this)
        +"SELECT "
        selectColumns.forEachIndexed { i, expr ->
            if (i > 0) {
                +", "
            }
            // Keys are 1-based while i is 0-based, hence i + 1; expanded columns read the unnest
            // alias instead of inner<i>.
            if (!arraysMap.containsKey(i + 1)) {
                +"inner$i as ${db.identifierManager.quote("COL" + i)}"
            } else {
                +db.identifierManager.quote("EXPAND_ARRAYS_INTERNAL_NAME_" + i)
                +" as "
                +db.identifierManager.quote("COL" + i)
            }
        }
        +" FROM (SELECT "
        selectColumns.forEachIndexed { i, expr ->
            if (i > 0) {
                +", "
            }
            if (!arraysMap.containsKey(i + 1)) {
                +expr
            } else {
                +"(CASE "

                +" WHEN "
                +PostgreSQLFunctionProvider.jsonType(expr)
                +" = 'array' and jsonb_array_length("
                +expr
                +") > 0 THEN "
                +"ARRAY(SELECT "
                // Nested arrays and objects stay jsonb, strings come out as unquoted text, and
                // other primitives are cast from text to the mapped column type, so [1,2] for an
                // integer field yields two cast values.
                val type = arraysMap[i + 1]
                when (type) {
                    is ArrayType, is ObjectType -> {
                        +"* FROM "
                        +PostgreSQLFunctionProvider.jsonArrayElements(expr)
                    }
                    PrimitiveType.String -> {
                        +"value FROM jsonb_array_elements_text("
                        +expr
                        +")"
                    }
                    else -> {
                        +"CAST(value"
                        +" as ${exprTypeToColumnType(type!! as ExpressionType, true)?.sqlType(db)})"
                        +" FROM jsonb_array_elements_text("
                        +expr
                        +")"
                    }
                }
                +" as arr(value)) WHEN ("
                +PostgreSQLFunctionProvider.jsonType(expr)
                +" = 'array' and jsonb_array_length("
                +expr
                +") = 0) or "
                +IsNullOp(expr)
                +" THEN ARRAY[CAST(null as ${exprTypeToColumnType(type as ExpressionType, true)?.sqlType(db)})] ELSE "
                +"ARRAY(SELECT "
                // An empty jsonb array or a NULL becomes a one-element array holding a typed NULL,
                // so unnest still yields one NULL row instead of dropping the source row; any
                // other value is built from jsonObjectKeys rows with the same per-type conversion.
                when (type) {
                    is ArrayType, is ObjectType -> +"to_jsonb(value)"
                    PrimitiveType.String -> +"value"
                    else -> +"CAST(value as ${exprTypeToColumnType(type as ExpressionType, true)?.sqlType(db)})"
                }
                +" FROM "
                +PostgreSQLFunctionProvider.jsonObjectKeys(expr)
                +" as arr(value))"

                +" END)"
            }
            +" as inner$i"
        }
        // Without a source table the inner SELECT has no FROM and evaluates its expressions once.
        if (sourceTable != null) {
            +" FROM "
            sourceTable.describe(queryBuilder)
        }
        +") as "
        +db.identifierManager.quote((sourceTable?.tablePath ?: "") + "_EXPAND_ARRAYS_OUTER")
        // PostgreSQL lets these unnest calls in the FROM list reference inner<i>; several of them
        // combine as a cross product, so arrays of 2 and 3 elements give 6 rows per source row.
        if (arraysToExpand.isNotEmpty()) {
            +","

            appendTo(arraysToExpand) { (index, _) ->
                +"unnest(inner${index - 1}) as ${db.identifierManager.quote("EXPAND_ARRAYS_INTERNAL_NAME_${index - 1}")}"
            }
        }
        // The limit comes after the unnest list, so it caps the expanded rows.
        addLimit(this)
    }

}
