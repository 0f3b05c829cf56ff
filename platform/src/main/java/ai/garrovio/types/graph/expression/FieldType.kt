package ai.garrovio.types.graph.expression

import kotlinx.serialization.Serializable

/** The type of a column: a primitive, an array, an object or a semantic type over a primitive. */
@Serializable
sealed interface FieldType : ExpressionType {
    /** The name shown to users (and to GPT). */
    val humanName: String

    fun isPrimitiveType(): Boolean = this is PrimitiveType

    /**
     * The format text values of this type are read with when a field gives none: the decimal separator of
     * numbers (`PERIOD`), the pattern of dates and times; empty for the other types.
     */
    fun formatOrDefault(): String = when (if (this is SemanticType) underlyingPrimitive else this) {
        PrimitiveType.Integer, PrimitiveType.Float -> "PERIOD"
        PrimitiveType.Date -> "yyyy-MM-dd"
        PrimitiveType.DateTime -> "yyyy-MM-dd HH:mm:ss"
        PrimitiveType.Time -> "HH:mm:ss"
        else -> ""
    }
}
