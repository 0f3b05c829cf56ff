package ai.garrovio.expressions.language.main

import ai.garrovio.types.graph.expression.ExpressionType

/** A syntax tree with the type of each of its nodes. */
data class TypedGarrovioExpression(
    val expression: GarrovioExpression,
    val exprTypes: Map<GarrovioExpression, ExpressionType>,
) {
    /** The type of the whole expression. */
    val type: ExpressionType? get() = exprTypes[expression]
}

/** The typed empty expression: compiles to NULL. */
val TypedEmpty: TypedGarrovioExpression = TypedGarrovioExpression(Empty, emptyMap())
