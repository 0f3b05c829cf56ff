/*
 * Builds a predicate that treats a value as missing when it is SQL NULL, and for string, array and
 * object types also when it equals the matching empty literal from SQLLiteralConstants. The
 * parameter's declared type picks which literal, if any, is compared.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object IsMissingCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression = Op.build {
        val param = params[0]
        val paramExpression = param.expression
        // This null check is built once and reused as the left side of each OR below.
        val isNullExpression = paramExpression.isNull()

        // Strings, arrays and objects also count as missing when empty
        when (param.type) {
            // Arrays and objects are compared with the text literals "[]" and "{}". Any other
            // type, including a null type, gets only the null check.
            PrimitiveType.String -> isNullExpression.or(
                paramExpression.eq(SQLLiteralConstants.emptyStringLiteral),
            )

            is ArrayType -> isNullExpression.or(
                paramExpression.eq(SQLLiteralConstants.emptyArrayLiteral),
            )

            is ObjectType -> isNullExpression.or(
                paramExpression.eq(SQLLiteralConstants.emptyObjectLiteral),
            )

            else -> isNullExpression
        }
    }
}
