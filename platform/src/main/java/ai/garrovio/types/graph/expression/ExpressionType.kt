package ai.garrovio.types.graph.expression

import kotlinx.serialization.Serializable

/**
 * The type of an expression of the expression language: a [FieldType] (what a column can hold),
 * an [EnumType] (a keyword argument of a function) or [NoType] (not known).
 */
@Serializable
sealed interface ExpressionType

/** The type of a value nobody could type. */
@Serializable
data object NoType : ExpressionType
