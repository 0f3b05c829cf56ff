/*
 * Builds a trim of the second parameter's characters from the input, with the side chosen by the
 * third parameter. When that option is a string literal, or an enum value turned into one, the
 * side is chosen now; otherwise a CASE expression lowercases the option at query time and picks
 * trim, ltrim or rtrim.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.EnumValue
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

class TrimCommonFunctionImpl(private val functionProvider: FunctionProvider): FunctionImplBase{
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val toTrim = params[1].expression
        val option =  params[2].expression
        // Enum values become literals here so the constant branch below can resolve them without a
        // CASE.
        val enumAsLiteral = if(option is EnumValue) ExpressionWithType(option.asLiteral()) else params[2]

        val optionLiteral = enumAsLiteral.expression as? Literal
        if(optionLiteral != null && optionLiteral.value is String){
            return when{
                optionLiteral.value.lowercase() == "both" -> functionProvider.trim(input, toTrim)
                optionLiteral.value.lowercase() == "left" -> functionProvider.ltrim(input, toTrim)
                else -> functionProvider.rtrim(input, toTrim)
            }
        }
        return Expression.build {
            // The same fallback holds at query time, with rtrim as the ELSE branch.
            CaseWhenElse(listOf(
                (LowerCommonFunctionImpl.build(listOf(enumAsLiteral), flowSettings) eq stringLiteral("both")) to functionProvider.trim(input, toTrim),
                (LowerCommonFunctionImpl.build(listOf(enumAsLiteral), flowSettings) eq stringLiteral("left")) to functionProvider.ltrim(input, toTrim)
            ), functionProvider.rtrim(input, toTrim))
        }
    }
}
