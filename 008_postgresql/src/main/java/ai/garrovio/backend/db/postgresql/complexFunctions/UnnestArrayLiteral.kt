/*
 * Builds a PostgreSQL SELECT that turns one JSONB value into one row per element, with the
 * additional expressions repeated on every row. The value is aliased in the innermost subquery. A
 * CASE then converts it into a typed SQL array, and unnest() in the outer FROM gives one row per
 * array element. An empty array or a NULL becomes a one-element array holding a typed NULL, so
 * that input still yields exactly one row. WITH statements are written before the SELECT and the
 * limit after everything else.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnnestArrayLiteralQuery
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * The query reads from arrayToUnnest. The insert columns and targetType go to the base query, and
 * targetType also decides how elements are extracted and cast.
 */
class UnnestArrayLiteral(
    insertColumns: List<Column>,
    private val arrayToUnnest: Expression,
    private val targetType: FieldType,
    private val additionalSelectedColumns: List<Expression>,
) : UnnestArrayLiteralQuery(insertColumns, targetType) {


    override fun appendSQL(queryBuilder: QueryBuilder) {
        queryBuilder {
            appendWithStatements(this)
            +"SELECT "
            appendTo(additionalSelectedColumns) {
                +it
            }
            // The comma is written only when extra columns precede the unnested value. For
            // example, columns a and b give "a, b, <unnested>", while no extra columns give just
            // the unnested value.
            if (additionalSelectedColumns.isNotEmpty()) {
                +","
            }
            when (targetType) {
                is ObjectType -> {
                    // For an ObjectType target, unnestingObject returns several expressions that
                    // stand in place of the single unnested column.
                    appendTo(unnestingObject(db.dialect.functionProvider)) {
                        +it
                    }
                }
                else -> {
                    +unnestedArrayColumn
                }
            }
            +" FROM (SELECT (CASE "
            +" WHEN "
            +PostgreSQLFunctionProvider.jsonType(arrayToUnnestColumn)
            +" = 'array' and jsonb_array_length("
            +arrayToUnnestColumn
            +") > 0 THEN ARRAY(SELECT "
            // Arrays and objects keep their elements as JSONB, strings take the text form
            // unchanged, and other primitives are cast from text to the target's SQL type.
            when (targetType) {
                is ArrayType,is ObjectType -> {
                    +"* FROM "
                    +PostgreSQLFunctionProvider.jsonArrayElements(arrayToUnnestColumn)
                }
                PrimitiveType.String -> {
                    +"value FROM jsonb_array_elements_text("
                    +arrayToUnnestColumn
                    +")"
                }
                else -> {
                    val type = exprTypeToColumnType((targetType as ExpressionType), true)
                    +"CAST(value as ${type?.sqlType(db)}) FROM jsonb_array_elements_text("
                    +arrayToUnnestColumn
                    +")"
                }
            }
            +" as arr(value))"
            +" WHEN ("
            +PostgreSQLFunctionProvider.jsonType(arrayToUnnestColumn)
            +" = 'array' and jsonb_array_length("
            +arrayToUnnestColumn
            +") = 0) or "
            +IsNullOp(arrayToUnnestColumn)
            +" THEN ARRAY[CAST(null"
            // The NULL is cast to the target's column type so this branch's array has the same
            // element type as the other CASE branches.
            val type = exprTypeToColumnType((targetType as ExpressionType), true)
            +" as ${type?.sqlType(db)})]"
            +" ELSE ARRAY(SELECT "
            // A value that is neither an array nor NULL gets its elements from jsonObjectKeys of
            // the column instead of from array elements.
            when (targetType) {
                is ArrayType, is ObjectType -> {
                    // nested arrays and objects are kept as JSONB values
                    +"to_jsonb(value)"
                }
                PrimitiveType.String -> {
                    +"value"
                }
                else -> {
                    +"CAST("
                    +"value"
                    val type = exprTypeToColumnType((targetType as ExpressionType), true)
                    +" as ${type?.sqlType(db)})"
                }
            }
            +" FROM "
            +PostgreSQLFunctionProvider.jsonObjectKeys(arrayToUnnestColumn)
            +" as arr(value))"
            +" END) as array_to_unnest"
            +" FROM (SELECT "
            +arrayToUnnest
            +" as "
            +arrayToUnnestColumn
            +") as INNERMOST_UNNEST_ARRAY_TABLE"
            +") as INNER_UNNEST_ARRAY_TABLE, unnest(array_to_unnest) as "
            +unnestedArrayColumn

            // Called last, so anything it appends follows the complete FROM clause.
            addLimit(this)
        }
    }
}
