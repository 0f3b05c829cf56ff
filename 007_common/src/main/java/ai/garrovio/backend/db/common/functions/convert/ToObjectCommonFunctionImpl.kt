/*
 * Converts a typed SQL expression into an object-typed expression, with the approach chosen by the
 * source type. Object values pass through unchanged, and strings are parsed through the dialect's
 * FunctionProvider. Other values become a one-entry JSON object only when they carry a logical
 * name; otherwise the result is SQL NULL.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithName
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToObjectCommonFunctionImpl(private val functionProvider: FunctionProvider) :
    ConversionFunctionImplBase {

    override val targetType: ExpressionType = ObjectType.empty
    override val defaultParameterIndex: Int = 1

    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {

        val expression = valueParam.expression

        // The branch is chosen by the declared type of the value, not by its SQL text, so a string
        // column is always parsed rather than wrapped.
        return when (valueParam.type) {
            is ObjectType,
            -> expression
            PrimitiveType.String,
            -> {
                functionProvider.parseObject(expression)
            }
            else -> {
                // Only a named expression has a key to use; for example, a named integer column
                // becomes an object whose single key is its logicalName and whose value is the
                // column.
                if (expression !is ExpressionWithName<*>) {
                    Null
                } else {
                    functionProvider.jsonObject(listOf(stringLiteral(expression.logicalName) to expression))
                }
            }
        }
    }
}
