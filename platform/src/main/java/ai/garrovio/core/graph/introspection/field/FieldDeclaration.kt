package ai.garrovio.core.graph.introspection.field

import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.Serializable

/** A field as a user or a file declares it: its name, its type and, for text read as dates or numbers, its format. */
@Serializable
data class FieldDeclaration(
    val name: String,
    val type: FieldType,
    val format: String = "",
) {
    fun toCompiledField(): CompiledField = CompiledField(name, type, format = format)

    companion object {
        fun build(fieldInfo: FieldInfo): FieldDeclaration = FieldDeclaration(fieldInfo.name, fieldInfo.type)
    }
}
