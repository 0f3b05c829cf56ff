/*
 * Declares the aggregate functions, which are computed over rows rather than per row. Each is a
 * singleton built from the shared argument values below. The *If variants add a Boolean condition
 * after the value. Most declare a fixed result type, while SameTypeAggregation, Array, ArrayIf and
 * the Sum family compute theirs from the argument types in inferReturnType.
 */
package ai.garrovio.expressions.functions.aggregation

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.any
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.boolean
import ai.garrovio.expressions.functions.FunctionTypes.number
import ai.garrovio.expressions.functions.FunctionTypes.numberResult
import ai.garrovio.expressions.functions.FunctionTypes.primitive
import ai.garrovio.expressions.functions.FunctionTypes.vararg
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.PrimitiveType

/** A function computed over the rows of a table (or of a group) rather than per row. */
abstract class AggregationFunctionDeclaration(
    name: String,
    arguments: List<FunctionArgument>,
    retType: ExpressionType,
) : FunctionDeclaration(name, arguments, retType)

/** The aggregations whose result has the type of their first argument. */
abstract class SameTypeAggregation(name: String, arguments: List<FunctionArgument>) :
    AggregationFunctionDeclaration(name, arguments, NoType) {
    /**
     * The result is the first argument's type, so Max over a Date column gives Date. With no
     * argument types it gives NoType, which is also the type passed to the constructor.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = argumentTypes.firstOrNull() ?: NoType
}

/**
 * value accepts any type, including arrays and objects, while numberArg accepts only Integer or
 * Float.
 */
private val value = arg("value", any)
private val numberArg = arg("number", number)
private val condition = arg("condition", boolean)

/**
 * Any and Mode accept any type and return it, while Max and Min below are limited to primitive
 * types.
 */
object AnyFunction : SameTypeAggregation("Any", listOf(value))
object AnyIfFunction : SameTypeAggregation("AnyIf", listOf(value, condition))

object ArrayFunction : AggregationFunctionDeclaration("Array", listOf(value), ArrayType.nullArray) {
    // The element type is the first argument's type when that is a FieldType; otherwise null is
    // passed. Only the first type is read, so ArrayIf's Boolean condition never affects the
    // element type.
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ArrayType(argumentTypes.firstOrNull() as? FieldType)
}

object ArrayIfFunction : AggregationFunctionDeclaration("ArrayIf", listOf(value, condition), ArrayType.nullArray) {
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType =
        ArrayType(argumentTypes.firstOrNull() as? FieldType)
}

/**
 * Avg, Median, StdDev, Variance, Percentile and Quartile declare Float with no override, even over
 * integer columns.
 */
object AvgFunction : AggregationFunctionDeclaration("Avg", listOf(numberArg), PrimitiveType.Float)
object AvgIfFunction : AggregationFunctionDeclaration("AvgIf", listOf(numberArg, condition), PrimitiveType.Float)

/**
 * Count is the only aggregation here with a vararg, so it takes any number of values of any type,
 * while CountA, CountIf and CountUnique take exactly one value.
 */
object CountFunction : AggregationFunctionDeclaration("Count", listOf(vararg("value", any)), PrimitiveType.Integer)
object CountAFunction : AggregationFunctionDeclaration("CountA", listOf(value), PrimitiveType.Integer)
object CountIfFunction : AggregationFunctionDeclaration("CountIf", listOf(value, condition), PrimitiveType.Integer)
object CountUniqueFunction : AggregationFunctionDeclaration("CountUnique", listOf(value), PrimitiveType.Integer)

object MaxFunction : SameTypeAggregation("Max", listOf(arg("value", primitive)))
object MaxIfFunction : SameTypeAggregation("MaxIf", listOf(arg("value", primitive), condition))
object MinFunction : SameTypeAggregation("Min", listOf(arg("value", primitive)))
object MinIfFunction : SameTypeAggregation("MinIf", listOf(arg("value", primitive), condition))

object MedianFunction : AggregationFunctionDeclaration("Median", listOf(numberArg), PrimitiveType.Float)
object MedianIfFunction : AggregationFunctionDeclaration("MedianIf", listOf(numberArg, condition), PrimitiveType.Float)

object ModeFunction : SameTypeAggregation("Mode", listOf(value))
object ModeIfFunction : SameTypeAggregation("ModeIf", listOf(value, condition))

/**
 * percent accepts Float or Integer, while Quartile's quartile below accepts only Integer.
 */
object PercentileFunction : AggregationFunctionDeclaration(
    "Percentile", listOf(numberArg, arg("percent", setOf(PrimitiveType.Float, PrimitiveType.Integer))), PrimitiveType.Float
)

object QuartileFunction : AggregationFunctionDeclaration(
    "Quartile", listOf(numberArg, arg("quartile", setOf(PrimitiveType.Integer))), PrimitiveType.Float
)

object StdDevFunction : AggregationFunctionDeclaration("StdDev", listOf(numberArg), PrimitiveType.Float)
object StdDevIfFunction : AggregationFunctionDeclaration("StdDevIf", listOf(numberArg, condition), PrimitiveType.Float)

object SumFunction : AggregationFunctionDeclaration("Sum", listOf(numberArg), PrimitiveType.Float) {
    // take(1) keeps only the number's type, so Sum over an Integer column gives Integer and over a
    // Float column gives Float.
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = numberResult(argumentTypes.take(1))
}

object SumIfFunction : AggregationFunctionDeclaration("SumIf", listOf(numberArg, condition), PrimitiveType.Float) {
    /**
     * take(1) keeps the Boolean condition out of the list; without it, numberResult would see a
     * non-Integer type and always give Float.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = numberResult(argumentTypes.take(1))
}

object SumProductFunction : AggregationFunctionDeclaration(
    "SumProduct", listOf(arg("first", number), arg("second", number)), PrimitiveType.Float
) {
    /**
     * Both factors count here: Integer and Integer give Integer, while Integer and Float give
     * Float.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = numberResult(argumentTypes)
}

object VarianceFunction : AggregationFunctionDeclaration("Variance", listOf(numberArg), PrimitiveType.Float)
object VarianceIfFunction : AggregationFunctionDeclaration("VarianceIf", listOf(numberArg, condition), PrimitiveType.Float)
