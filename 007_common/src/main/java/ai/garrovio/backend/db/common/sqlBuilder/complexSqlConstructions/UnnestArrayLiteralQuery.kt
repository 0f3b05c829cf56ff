/*
 * Turns the elements of an unnested array into SQL expressions, with one expression per field of
 * an object element type, built with the dialect's JSON extraction functions. Each extraction
 * reads from the shared unnestedArrayColumn, which renders as a quoted identifier. The companion
 * holds two such column references, and subclasses can use them when they assemble the full unnest
 * query. Any target type that is not an object yields no expressions.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.serialization.jsonpath.singlePropertyJson

open class UnnestArrayLiteralQuery(
    insertColumns: List<Column>,
    private val targetType: FieldType
) : Query(insertColumns) {

    /**
     * Expressions follow the order of targetType.fields, and each one uses a jsonpath made from
     * the field name alone, printed by the dialect and passed in as a string literal.
     */
    protected fun unnestingObject(functionProvider: FunctionProvider): List<Expression> {
        return when (targetType) {
            is ObjectType -> {
                targetType.fields.map { field ->
                    val name = field.name
                    val type = field.type
                    val jsonPath = singlePropertyJson(name)

                    // Nested objects and arrays go through jsonExtractStructure with false as its
                    // last argument, while every other field type goes through jsonExtract with
                    // that type.
                    when (type) {
                        is ObjectType, is ArrayType -> functionProvider.jsonExtractStructure(
                            unnestedArrayColumn,
                            stringLiteral(functionProvider.printJsonpath(jsonPath)),
                            type,
                            false
                        )

                        else -> functionProvider.jsonExtract(
                            unnestedArrayColumn, stringLiteral(
                                functionProvider.printJsonpath(jsonPath)
                            ), type
                        )
                    }
                }
            }

            else -> {
                // only object types have fields to extract
                listOf()
            }
        }
    }

    companion object {
        private const val ARRAY_TO_UNNEST: String = "ARRAY_TO_UNNEST"

        @JvmStatic
        protected val arrayToUnnestColumn: Expression = object : Expression() {
            override fun toQueryBuilder(queryBuilder: QueryBuilder) {
                queryBuilder {
                    +db.identifierManager.quote(ARRAY_TO_UNNEST)
                }
            }
        }

        private const val UNNEST_ARRAY_INTERNAL: String = "UNNESTED_ARRAY_INTERNAL_NAME"

        @JvmStatic
        val unnestedArrayColumn: Expression = object : Expression() {
            override fun toQueryBuilder(queryBuilder: QueryBuilder) {
                queryBuilder {
                    +db.identifierManager.quote(UNNEST_ARRAY_INTERNAL)
                }
            }
        }
    }
}
