package ai.garrovio.types.graph.expression

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A named kind of value (an e-mail, a country ...) stored as its [underlyingPrimitive]. */
@Serializable
@SerialName("Semantic")
data class SemanticType(val name: String, val underlyingPrimitive: PrimitiveType) : FieldType {
    override val humanName: String get() = name
}
