package ai.garrovio.types.graph.expression

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A JSON array whose elements are of [elementType] (`null`: not known). */
@Serializable
@SerialName("Array")
data class ArrayType(val elementType: FieldType? = null) : FieldType {
    override val humanName: String
        get() = if (elementType == null) "Array" else "Array of ${elementType.humanName}"

    /** The type of the elements, the default type when it is unknown. */
    fun fieldTypeOrDefault(): FieldType = elementType ?: PrimitiveType.default

    companion object {
        val nullArray = ArrayType(null)
        val stringArray = ArrayType(PrimitiveType.String)
    }
}
