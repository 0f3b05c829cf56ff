/*
 * Parses a value as a date by trying each format that a format code maps to. The
 * ConstantCalculator turns the second parameter into a list of concrete formats. Each format
 * yields one provider parse expression, and these are combined with Coalesce.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class DateCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val constantCalculator: ConstantCalculator
) : FunctionImplBase {

    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val formatExpr = params[1].expression
        // An unmapped format code fails while the SQL is being built, not at query time.
        val formats = constantCalculator.mapFormatTemplateCode(formatExpr)
            ?: error("Format `$formatExpr` not supported.")
        // The list keeps the mapped order, so when several formats parse successfully, the
        // earliest wins. For example, two formats give COALESCE(parse(v, f1), parse(v, f2)).
        val condList = MutableList(formats.size) {
            functionProvider.parseGarrovioDate(
                params[0].expression,
                formats[it],
                systemSchema = flowSettings.systemSchema
            )
        }
        return Coalesce(condList)
    }

}
