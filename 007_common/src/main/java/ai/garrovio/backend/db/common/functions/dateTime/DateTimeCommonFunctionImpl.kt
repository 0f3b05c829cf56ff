/*
 * Builds a SQL expression that parses a timestamp string into a date-time, using the format given
 * as the second parameter. ConstantCalculator maps that format to a list of dialect format
 * strings. For each one, two parse attempts are made: one on the raw string and one on the string
 * with "T" replaced by a space. Coalesce then yields the first non-null result.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

class DateTimeCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val constantCalculator: ConstantCalculator,
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        val timestamp = params[0].expression
        val format = params[1].expression

        // A null mapping means the format has no SQL form, so building fails with
        // IllegalStateException instead of emitting SQL.
        val sqlFormats = constantCalculator.mapFormatTemplateCode(format)
            ?: error("Format `$format` not supported.")
        // Argument order sets priority: with formats [A, B] the attempts run as A on the raw
        // string, A with the space, B on the raw string, then B with the space.
        return Coalesce(
            sqlFormats.flatMap { fmt ->
                listOf(
                    functionProvider.parseGarrovioDateTime(
                        str = timestamp,
                        format = fmt,
                        systemSchema = flowSettings.systemSchema,
                    ),
                    // Also try with the "T" separator replaced by a space.
                    functionProvider.parseGarrovioDateTime(
                        str = functionProvider.regexpReplace(
                            input = timestamp,
                            pattern = stringLiteral("T"),
                            replacement = SQLLiteralConstants.spaceStringLiteral,
                        ),
                        format = fmt,
                        systemSchema = flowSettings.systemSchema,
                    )
                )
            }
        )
    }
}
