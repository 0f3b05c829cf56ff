/*
 * Type sets and small builders that every built-in function declaration is written with. arg turns
 * an optional constant into a DefaultValue whose type is read off the constant. vararg makes a
 * repeated argument. numberResult gives the shared Integer-or-Float result: an empty list gives
 * Float, [Integer, Integer] gives Integer, and [Integer, Float] gives Float.
 */
package ai.garrovio.expressions.functions

import ai.garrovio.expressions.language.main.BooleanConst
import ai.garrovio.expressions.language.main.ConstExpression
import ai.garrovio.expressions.language.main.FloatConst
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.Null
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType

/** The sets of types the built-in functions' arguments accept, and helpers to declare them. */
internal object FunctionTypes {
    val string: Set<ExpressionType> = setOf(PrimitiveType.String)
    val integer: Set<ExpressionType> = setOf(PrimitiveType.Integer)
    val number: Set<ExpressionType> = setOf(PrimitiveType.Integer, PrimitiveType.Float)
    val boolean: Set<ExpressionType> = setOf(PrimitiveType.Boolean)
    val dateLike: Set<ExpressionType> = setOf(PrimitiveType.Date, PrimitiveType.DateTime, PrimitiveType.Time)
    val dateOrDateTime: Set<ExpressionType> = setOf(PrimitiveType.Date, PrimitiveType.DateTime)
    val timeOrDateTime: Set<ExpressionType> = setOf(PrimitiveType.Time, PrimitiveType.DateTime)
    val array: Set<ExpressionType> = setOf(ArrayType.nullArray)
    val primitive: Set<ExpressionType> = PrimitiveType.entries.toSet()
    val any: Set<ExpressionType> = primitive + ArrayType.nullArray + ObjectType.empty

    fun arg(name: String, typeSet: Set<ExpressionType>, default: ConstExpression? = null): FunctionArgument =
        FunctionArgument(name, typeSet, default?.let { const -> DefaultValue(constType(const)) { const } })

    fun vararg(name: String, typeSet: Set<ExpressionType>): FunctionArgument = VarargFunctionArgument(name, typeSet)

    /**
     * The when is used as an expression without else, so a new ConstExpression kind will not
     * compile until it gets a branch here.
     */
    private fun constType(const: ConstExpression): ExpressionType = when (const) {
        is StringConst -> PrimitiveType.String
        is IntConst -> PrimitiveType.Integer
        is FloatConst -> PrimitiveType.Float
        is BooleanConst -> PrimitiveType.Boolean
        Null -> NoType
    }

    /** Integer when every number is one, otherwise float. */
    fun numberResult(types: List<ExpressionType>): ExpressionType =
        if (types.isNotEmpty() && types.all { it == PrimitiveType.Integer }) PrimitiveType.Integer else PrimitiveType.Float
}
