/*
 * Base for ordering expressions, each exposing the expression it sorts.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression

abstract class OrderByExpr: Expression() {
    abstract val column: Expression
}
