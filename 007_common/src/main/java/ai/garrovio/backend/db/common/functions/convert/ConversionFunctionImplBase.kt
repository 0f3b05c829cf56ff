/*
 * Defines the shared flow for conversion functions. build picks the value parameter and passes it,
 * with the parameters that are neither value nor default, to the implementer's buildInternal. When
 * a default parameter carries a usable value, build wraps the result in Coalesce with that
 * default. Implementers supply targetType, defaultParameterIndex and the type-specific conversion,
 * and valueParameterIndex is 0 unless overridden.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

interface ConversionFunctionImplBase : FunctionImplBase {
    val targetType: ExpressionType

    val valueParameterIndex: Int get() = 0

    val defaultParameterIndex: Int

    fun buildInternal(valueParam: ExpressionWithType, otherParams: Array<ExpressionWithType>, flowSettings: FlowSettings): Expression

    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val requiredParams = params.size
        val valArg =
            if (valueParameterIndex in 0..<requiredParams && params[valueParameterIndex].type != null) params[valueParameterIndex] else {
                return Cast(Null, targetType)
            }
        // otherArgs leaves out both the value and the default, e.g. with value 0, default 1 and
        // three params, only params[2] is passed.
        val otherArgs = params.filterIndexed { index, _ -> index != valueParameterIndex && index != defaultParameterIndex }.toTypedArray()
        // An out-of-range default index, such as 1 when only one parameter is given, means there
        // is no default, and the raw conversion is returned without any Null cast.
        if (defaultParameterIndex !in 0..<requiredParams) {
            return buildInternal(valArg, otherArgs, flowSettings)
        }
        // A bare Null from buildInternal is cast to targetType so that the first Coalesce operand,
        // or the returned value, carries the target type.
        val converted = buildInternal(valArg, otherArgs, flowSettings).run { if (this is Null) Cast(this, targetType) else this }

        // Fall back to the default parameter only when it carries a usable value
        val defaultArg = params[defaultParameterIndex]
        val defaultValue = defaultArg.expression
        if (defaultValue is Null ||
            defaultArg.type == null ||
            (defaultValue is Literal && defaultValue.isEmpty())
        ) return converted

        // A default already of targetType is used directly, and one of PrimitiveType.default is
        // converted through buildInternal like the value. A default of any other type is ignored,
        // and only the converted value is returned.
        return when (defaultArg.type) {
            targetType -> Coalesce(converted, defaultValue)
            PrimitiveType.default -> {
                val convertedDefaultValue = buildInternal(defaultArg, otherArgs, flowSettings)
                Coalesce(converted, convertedDefaultValue)
            }

            else -> converted
        }
    }
}
