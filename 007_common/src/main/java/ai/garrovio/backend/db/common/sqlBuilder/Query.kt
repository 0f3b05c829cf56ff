/*
 * Adds a condition to a Query's WHERE clause, joining it to any existing condition with AND or OR,
 * or using it alone when there is none.
 */
package ai.garrovio.backend.db.common.sqlBuilder

fun Query.andWhere(andPart: ExpressionBuilder.() -> Op) =
    adjustWhere {
        val expr = ExpressionBuilder.andPart()
        if (this == null) expr else this and expr
    }

fun Query.orWhere(andPart: ExpressionBuilder.() -> Op) =
    adjustWhere {
        val expr = ExpressionBuilder.andPart()
        if (this == null) expr else this or expr
    }
