/*
 * Builds the SQL that converts text to a time value. The second parameter selects one or more
 * templates, each template yields its own parse attempt, and Coalesce combines the attempts.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

internal open class TimeCommonFunctionImpl(private val functionProvider: FunctionProvider, private val constantCalculator: ConstantCalculator) : FunctionImplBase {

    /**
     * At least two parameters are required, and a format that cannot be mapped throws
     * IllegalStateException naming the format expression.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // This builds one Cast per template code, in the order the mapping returns them. Under
        // COALESCE semantics, the earliest template that parses to a non-null value supplies the
        // result.
        return Coalesce(checkNotNull(constantCalculator.mapFormatTemplateCode(params[1].expression)) { "Format `${params[1].expression}` not supported." }.map {
            // A time is parsed as a datetime on a fixed date, then cast to a time
            Cast(ExpressionWithType(Expression.build { functionProvider.parseGarrovioDateTime(concat(stringLiteral("01-01-1970 "), params[0].expression), it, systemSchema = flowSettings.systemSchema) }, PrimitiveType.DateTime), PrimitiveType.Time)
        })
    }

}
