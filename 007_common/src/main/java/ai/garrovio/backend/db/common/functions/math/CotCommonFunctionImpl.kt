/*
 * Builds a SQL cotangent of the first parameter using the dialect's cot function, wrapped in a
 * CASE expression. When the argument equals zero, where the cotangent is undefined, the CASE
 * yields NULL; every other value goes to the dialect function.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class CotCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(
            params: List<ExpressionWithType>,
            flowSettings: FlowSettings
    ): Expression {
        val param = params[0].expression
        val condition = Expression.build { param eq longLiteral(0L) }
        
        val expression = functionProvider.cot(param)
        // The zero check is the first branch, so a zero argument is answered with NULL rather than
        // by the cot call in the else branch.
        return CaseWhenElse(
            listOf(condition to Null),
            expression
        )
    }
}
