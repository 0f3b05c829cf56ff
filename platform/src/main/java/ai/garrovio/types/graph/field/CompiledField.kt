package ai.garrovio.types.graph.field

import ai.garrovio.types.graph.expression.FieldType
import kotlinx.serialization.Serializable

/**
 * A field of a compiled node (or of an object type): its name, its type and its stable id; a field read from a
 * file keeps the [format] its text values are read with.
 */
@Serializable
data class CompiledField(
    val name: String,
    val type: FieldType,
    val id: String = name,
    val format: String = "",
)
