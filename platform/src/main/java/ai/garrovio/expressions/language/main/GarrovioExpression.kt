package ai.garrovio.expressions.language.main

import ai.garrovio.types.graph.expression.language.BinaryOperationKind
import ai.garrovio.types.graph.expression.language.UnaryOperationKind

/** A node of the syntax tree of an expression of the Garrovio expression language. */
sealed interface GarrovioExpression

/** The expression of an empty text. */
data object Empty : GarrovioExpression

sealed interface ConstExpression : GarrovioExpression

data class StringConst(val value: String) : ConstExpression

data class IntConst(val value: Long) : ConstExpression

data class FloatConst(val value: Double) : ConstExpression

data class BooleanConst(val value: Boolean) : ConstExpression

/** `null` */
data object Null : ConstExpression

/** A column (or, in a user function's body, an argument), written bare or in double quotes. */
data class ReferenceName(val name: String, val wasQuoted: Boolean = false) : GarrovioExpression

/** `flow`, the qualifier of the flow's parameters: `flow.rate`. */
data object FlowReferenceName : GarrovioExpression

/** `target`, the qualifier of the target table's columns: `target.amount`. */
data object TargetReferenceName : GarrovioExpression

/** `qualifier.name`: a field of an object, a flow parameter, a target column or an enum value. */
data class QualifiedReferenceName(
    val qualifier: GarrovioExpression,
    val name: String,
    val wasQuoted: Boolean = false,
) : GarrovioExpression

/** A value of an enum argument written bare (`DAY` for a date part). */
data class Enum(val name: String) : GarrovioExpression

data class FunctionInvocation(
    val function: ReferenceName,
    val argumentExpressions: List<GarrovioExpression>,
) : GarrovioExpression {
    val functionName: String get() = function.name
}

data class BinaryOperation(
    val left: GarrovioExpression,
    val right: GarrovioExpression,
    val kind: BinaryOperationKind,
) : GarrovioExpression

data class UnaryOperation(
    val kind: UnaryOperationKind,
    val operand: GarrovioExpression,
) : GarrovioExpression
