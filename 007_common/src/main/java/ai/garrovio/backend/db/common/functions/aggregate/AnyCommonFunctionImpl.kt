/*
 * Builds the ANY aggregate through the dialect's FunctionProvider, using only the first parameter.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

public open class AnyCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    public override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // With no parameters, the result is the SQL Null expression rather than an exception. Any
        // parameters after the first are ignored.
        return if (params.isEmpty()) Null else functionProvider.any(params[0].expression)
    }
}
