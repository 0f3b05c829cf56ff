package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.TimesOp
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

// Implementation is like this:
// mult := 10^$afterCommaDecimals
// new := $numberToCut * mult => Shift the wanted decimals in front of the comma.
// cor := new == floor(new) ? 0 : 1 => If there was no remaining decimal part cor := 0, otherwise cor := 1.
// new := floor(new) + cor => Cut the decimal part and add 1 if there was a decimal part in new.
// return new / mult => Move the number new to its correct position.
class RoundUpCommonFunctionImpl(private val functionProvider: FunctionProvider): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val numberToCut = params[0].expression
        val afterCommaDecimals = params[1].expression

        // If both arguments are numeric literals, the result is computed directly as a double literal.
        if(afterCommaDecimals is Literal && afterCommaDecimals.value is Number) {
            var fetchValue: Number? = null
            if(numberToCut is Literal && numberToCut.value is Number)
                fetchValue = numberToCut.value as Number
            else if(numberToCut is Cast) {
                val numberToCutCastedLiteral = numberToCut.expr.expression
                if(numberToCutCastedLiteral is Literal && numberToCutCastedLiteral.value is Number)
                    fetchValue = numberToCutCastedLiteral.value as Number
            }

            if(fetchValue != null) {
                val mult = 10.0.pow((afterCommaDecimals.value as Number).toDouble())
                val newTemp = mult * fetchValue.toDouble()

                val newFloored = floor(newTemp)
                val diff = abs(abs(newFloored) - abs(newTemp))
                val imprecise = diff < 1e-7

                return doubleLiteral(
                    (floor(newTemp) + (if (imprecise) 0.0 else 1.0)) / mult
                )
            }
        }

        val mult = functionProvider.power(doubleLiteral(10.0), afterCommaDecimals)
        val new = ExpressionBuilder.times(mult, numberToCut) as TimesOp
        val floorNew = functionProvider.floor(new)
        val cor = CaseWhenElse(
            listOf(
                ExpressionBuilder.eq(new, floorNew) to doubleLiteral(0.0)
            ),
            doubleLiteral(1.0)
        )
        return ExpressionBuilder.div(ExpressionBuilder.plus(floorNew, cor), mult)
    }
}
