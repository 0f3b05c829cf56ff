/*
 * Declares the math functions. Shared argument values give digits a default of 0 and factor a
 * default of 1. Two base classes cover the common shapes: FloatOfNumberFunction is always Float,
 * and NumberOfNumbersFunction follows its numbers through numberResult. AvgInRow, MaxInRow and
 * MinInRow take any number of values and compute their result type from all of them.
 */
package ai.garrovio.expressions.functions.math

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.integer
import ai.garrovio.expressions.functions.FunctionTypes.number
import ai.garrovio.expressions.functions.FunctionTypes.numberResult
import ai.garrovio.expressions.functions.FunctionTypes.primitive
import ai.garrovio.expressions.functions.FunctionTypes.vararg
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.PrimitiveType

private val numberArg = arg("number", number)
/**
 * The default 0 applies when Round, RoundUp, RoundDown or Trunc is called without digits. factor's
 * default of 1 applies to Ceiling and Floor.
 */
private val digits = arg("digits", integer, default = IntConst(0))
private val factor = arg("factor", number, default = IntConst(1))

/** A function of one number giving a float (`Sqrt(2)`). */
abstract class FloatOfNumberFunction(name: String) : FunctionDeclaration(name, listOf(numberArg), PrimitiveType.Float)

/** A function of numbers whose result is an integer when they all are (`Abs(-2)`). */
abstract class NumberOfNumbersFunction(name: String, argumentNames: List<String>) :
    FunctionDeclaration(name, argumentNames.map { arg(it, number) }, PrimitiveType.Float) {
    // Abs(-2) has argument types [Integer] and gives Integer. Module(7, 2.5) has [Integer, Float]
    // and gives Float.
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = numberResult(argumentTypes)
}

object AbsFunction : NumberOfNumbersFunction("Abs", listOf("number"))
object AcosFunction : FloatOfNumberFunction("Acos")
object AsinFunction : FloatOfNumberFunction("Asin")
object AtanFunction : FloatOfNumberFunction("Atan")
/**
 * Atan2, Log and Power take two numbers each and declare Float.
 */
object Atan2Function : FunctionDeclaration("Atan2", listOf(arg("y", number), arg("x", number)), PrimitiveType.Float)
object CosFunction : FloatOfNumberFunction("Cos")
object CotFunction : FloatOfNumberFunction("Cot")
object SinFunction : FloatOfNumberFunction("Sin")
object TanFunction : FloatOfNumberFunction("Tan")
object DegreesFunction : FloatOfNumberFunction("Degrees")
object RadiansFunction : FloatOfNumberFunction("Radians")
object ExpFunction : FloatOfNumberFunction("Exp")
object LnFunction : FloatOfNumberFunction("Ln")
object Log10Function : FloatOfNumberFunction("Log10")
object LogFunction : FunctionDeclaration("Log", listOf(numberArg, arg("base", number)), PrimitiveType.Float)
object SqrtFunction : FloatOfNumberFunction("Sqrt")
object PowerFunction : FunctionDeclaration("Power", listOf(numberArg, arg("power", number)), PrimitiveType.Float)
object PiFunction : FunctionDeclaration("Pi", emptyList(), PrimitiveType.Float)
object RandomFunction : FunctionDeclaration("Random", emptyList(), PrimitiveType.Float)

/** `Ceiling(number, factor)`: the nearest multiple of factor above. */
object CeilingFunction : FunctionDeclaration("Ceiling", listOf(numberArg, factor), PrimitiveType.Float)

/** `Floor(number, factor)`: the nearest multiple of factor below. */
object FloorFunction : FunctionDeclaration("Floor", listOf(numberArg, factor), PrimitiveType.Float)

/**
 * These four declare Float and, unlike NumberOfNumbersFunction, have no inferReturnType override,
 * so even Round over an Integer is declared Float.
 */
object RoundFunction : FunctionDeclaration("Round", listOf(numberArg, digits), PrimitiveType.Float)
object RoundUpFunction : FunctionDeclaration("RoundUp", listOf(numberArg, digits), PrimitiveType.Float)
object RoundDownFunction : FunctionDeclaration("RoundDown", listOf(numberArg, digits), PrimitiveType.Float)
object TruncFunction : FunctionDeclaration("Trunc", listOf(numberArg, digits), PrimitiveType.Float)

/**
 * IsEven and IsOdd give Boolean, and Sign gives Integer, whatever number type they receive.
 */
object IsEvenFunction : FunctionDeclaration("IsEven", listOf(numberArg), PrimitiveType.Boolean)
object IsOddFunction : FunctionDeclaration("IsOdd", listOf(numberArg), PrimitiveType.Boolean)
object SignFunction : FunctionDeclaration("Sign", listOf(numberArg), PrimitiveType.Integer)

/** `Module(dividend, divisor)`: the remainder of the division. */
object ModuleFunction : NumberOfNumbersFunction("Module", listOf("dividend", "divisor"))

/** `Quotient(dividend, divisor)`: the integer part of the division. */
object QuotientFunction : FunctionDeclaration(
    "Quotient", listOf(arg("dividend", number), arg("divisor", number)), PrimitiveType.Integer
)

/** `AvgInRow(value, ...)`: the average of the values of a row; dates give a date-time. */
object AvgInRowFunction : FunctionDeclaration(
    "AvgInRow", listOf(vararg("values", number + PrimitiveType.Date + PrimitiveType.DateTime)), PrimitiveType.Float
) {
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType {
        // NoType arguments are dropped first, so an untyped value does not stop an otherwise
        // all-Date list from giving Date.
        val known = argumentTypes.filter { it != NoType }
        return when {
            // [Date, Date] gives Date. The emptiness check is needed because all is true on an
            // empty list, so without it no arguments, or only NoType ones, would give Date.
            known.isNotEmpty() && known.all { it == PrimitiveType.Date } -> PrimitiveType.Date
            // A date mixed with anything else gives DateTime, so [Date, DateTime] and [Date,
            // Integer] both give DateTime; only numbers reach Float.
            known.any { it == PrimitiveType.Date || it == PrimitiveType.DateTime } -> PrimitiveType.DateTime
            else -> PrimitiveType.Float
        }
    }
}

/** `MaxInRow(value, ...)`: the greatest of the values of a row. */
object MaxInRowFunction : FunctionDeclaration("MaxInRow", listOf(vararg("values", primitive)), NoType) {
    /**
     * The result type is whatever calculateCommonType returns for all the argument types, and
     * MinInRow below uses the same rule.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ExpressionTypeUtils.calculateCommonType(argumentTypes)
}

/** `MinInRow(value, ...)`: the least of the values of a row. */
object MinInRowFunction : FunctionDeclaration("MinInRow", listOf(vararg("values", primitive)), NoType) {
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ExpressionTypeUtils.calculateCommonType(argumentTypes)
}
