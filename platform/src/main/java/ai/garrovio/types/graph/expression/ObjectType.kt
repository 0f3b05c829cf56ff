/*
 * Models a JSON object column type as its list of compiled fields, looked up by name.
 */
package ai.garrovio.types.graph.expression

import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A JSON object with the known [fields]. */
@Serializable
@SerialName("Object")
data class ObjectType(val fields: List<CompiledField> = emptyList()) : FieldType {
    override val humanName: String get() = "Object"

    /**
     * The first field whose name matches exactly; null when none matches or the list is empty.
     */
    fun field(name: String): CompiledField? = fields.firstOrNull { it.name == name }

    companion object {
        val empty = ObjectType(emptyList())
    }
}
