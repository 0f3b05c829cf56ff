/*
 * Builds a SQL boolean that tests two string expressions for equality, and the third parameter
 * picks an exact or a lowercased comparison. A null literal on either side becomes an IS NULL test
 * of the other side. Otherwise a CASE expression is emitted, and its branches are checked in
 * order.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.LowerCase
import ai.garrovio.backend.db.common.sqlBuilder.falseBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.types.graph.settings.flow.FlowSettings

object CompareStringCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        val firstString = params[0].expression
        val secondString = params[1].expression
        // When a side is the Null construction or a Literal holding null, the result is IS NULL of
        // the other side, so null compared with null gives true instead of SQL's unknown.
        if ((firstString is Null) || ((firstString is Literal) && (firstString.value == null))) {
            return IsNullOp(secondString)
        }
        if ((secondString is Null) || ((secondString is Literal) && (secondString.value == null))) {
            return IsNullOp(firstString)
        }
        val firstStringForCompare = LowerCase(params[0].expression)
        val secondStringForCompare = LowerCase(params[1].expression)
        // The null branch comes first, so a null on either side gives false and never reaches eq;
        // when params[2] is true the raw strings are compared, otherwise both are compared
        // lowercased.
        return CaseWhenElse(
            conditions = listOf(
                or(IsNullOp(firstStringForCompare), IsNullOp(secondStringForCompare)) to falseBooleanLiteral,
                params[2].expression to ExpressionBuilder.eq(firstString, secondString),
            ),
            elseExpr = ExpressionBuilder.eq(firstStringForCompare, secondStringForCompare),
        )
    }
}
