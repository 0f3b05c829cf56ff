/*
 * Declares general-purpose functions for array access, null checks, conditionals and row
 * numbering. At, Coalesce and If compute their result type from their arguments, and the others
 * declare a fixed one.
 */
package ai.garrovio.expressions.functions.primitive

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.any
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.array
import ai.garrovio.expressions.functions.FunctionTypes.boolean
import ai.garrovio.expressions.functions.FunctionTypes.integer
import ai.garrovio.expressions.functions.FunctionTypes.vararg
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.PrimitiveType

/** `At(array, index)`: the element at a zero-based index. */
object AtFunction : FunctionDeclaration("At", listOf(arg("array", array), arg("index", integer)), NoType) {
    /**
     * The element type of the array is the result, and a first type that is not an ArrayType gives
     * NoType.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        (argumentTypes.firstOrNull() as? ArrayType)?.elementType ?: NoType
}

/** `Coalesce(value, ...)`: the first value that is not null. */
object CoalesceFunction : FunctionDeclaration("Coalesce", listOf(arg("value", any), vararg("values", any)), NoType) {
    /**
     * The required first value plus the vararg mean at least one argument. Every argument type,
     * not only the first, goes to calculateCommonType.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ExpressionTypeUtils.calculateCommonType(argumentTypes)
}

/** `If(condition, then, else)` */
object IfFunction : FunctionDeclaration(
    "If", listOf(arg("condition", boolean), arg("then", any), arg("else", any)), NoType
) {
    /**
     * Only the then and else types, at positions 1 and 2, are passed; the condition's type is
     * skipped, and a missing branch counts as NoType.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ExpressionTypeUtils.calculateIfResultType(argumentTypes.getOrElse(1) { NoType }, argumentTypes.getOrElse(2) { NoType })
}

/** `IsMissing(value)`: null, or an empty text, array or object. */
object IsMissingFunction : FunctionDeclaration("IsMissing", listOf(arg("value", any)), PrimitiveType.Boolean)

object IsNullFunction : FunctionDeclaration("IsNull", listOf(arg("value", any)), PrimitiveType.Boolean)

/** `RowNum()`: the number of the row in its table, from 1. */
object RowNumFunction : FunctionDeclaration("RowNum", emptyList(), PrimitiveType.Integer)
