package ai.garrovio.types.graph.expression

import kotlinx.serialization.Serializable

/** The type of a column: a primitive, an array, an object or a semantic type over a primitive. */
@Serializable
sealed interface FieldType : ExpressionType {
    /** The name shown to users (and to GPT). */
    val humanName: String

    fun isPrimitiveType(): Boolean = this is PrimitiveType
}
