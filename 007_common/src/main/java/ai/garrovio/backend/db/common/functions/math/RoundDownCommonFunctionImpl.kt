package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.TimesOp
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

// Implementation is like this:
// mult := 10^$afterCommaDecimals
// new := $numberToCut * mult => Shift the wanted decimals in front of the comma.
// new := floor(new) => Cut the remaining decimal part of the number new.
// return new / mult => Move back the number new to its correct location according to its post-decimal places.
class RoundDownCommonFunctionImpl(
    private val functionProvider: FunctionProvider
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val mult = functionProvider.power(doubleLiteral(10.0), params[1].expression)
        val numberToCut = params[0].expression
        val new = ExpressionBuilder.times(mult, numberToCut) as TimesOp
        val floorNew = functionProvider.floor(new)
        return ExpressionBuilder.div(floorNew, mult)
    }
}
