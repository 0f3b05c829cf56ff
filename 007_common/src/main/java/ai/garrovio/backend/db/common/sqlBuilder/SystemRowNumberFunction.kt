/*
 * Builds ROW_NUMBER window expressions for numbering rows, either with a caller-given ordering or
 * with a constant offset added.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByQuery

val SYSTEM_ROW_NUMBER_FUNCTION =
    CustomFunction(
        functionName = "ROW_NUMBER() OVER",
        OrderByQuery(listOf(intLiteral(1)))
    )

fun systemRowNumberFunctionWithOrder(args: Collection<Expression> = emptyList()): CustomFunction =
    CustomFunction(
        functionName = "ROW_NUMBER() OVER",
        OrderByQuery(args)
    )

/**
 * Returns a list of the same length where each Column whose physical name is SYSTEM_ROW_ID becomes
 * a new row number ordered by orderBy; other expressions pass through.
 */
fun setupNewSystemRowNumberForSourceColumns(
    sourceColumns: List<Expression>,
    orderBy: List<OrderByExpr> = emptyList()
): List<Expression> =
    sourceColumns.map {
        when (it) {
            is Column -> {
                when (it.physicalName) {
                    "SYSTEM_ROW_ID" -> systemRowNumberFunctionWithOrder(orderBy)
                    else -> it
                }
            }
            else -> it
        }
    }

/**
 * With offset 100 the SQL is ROW_NUMBER() OVER (ORDER BY 1) + 100, so numbering starts at 101.
 */
fun systemRowNumberFunctionWithOffset(offset: Int): CustomFunction =
    CustomFunction("ROW_NUMBER() OVER (ORDER BY 1) + $offset", nullable = false, argWithBrackets = false)
