package ai.garrovio.core.graph.introspection.base

import kotlinx.serialization.Serializable

/** The type of a node's setting, by the name its serial form gives it (`kotlin.String`, `ai.garrovio...FilterMode` ...). */
@Serializable
data class PropertyType(val typeId: String)

/** A setting of a node kind: its name, which also identifies it within the node, and its type. */
@Serializable
data class PropertyIntrospection(
    val propertyName: String,
    val propertyType: PropertyType,
) {
    val identity: String get() = propertyName
}
