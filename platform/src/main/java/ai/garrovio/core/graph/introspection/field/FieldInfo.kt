package ai.garrovio.core.graph.introspection.field

import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** How a node changed a field of its input, as its preview shows it. */
@Serializable
enum class FieldModificationStatus { Unaltered, Added, Changed, Removed }

/**
 * A field of a node's preview: its [id] (the id of the compiled field, stable across renames), its
 * [name] and [type], the name it had in the node's input ([oldName], null for a new field), the input
 * nodes it comes from, and how the node changed it. A removed field is shown in the preview only.
 */
@Serializable
data class FieldInfo(
    val id: String,
    val name: String,
    val type: FieldType,
    val oldName: String? = null,
    val sourceNodeIds: List<NodeId> = emptyList(),
    val modificationStatus: FieldModificationStatus = FieldModificationStatus.Unaltered,
    val isPreviewOnly: Boolean = false,
) {
    /** The input node the field comes from (the first one, for a field of several inputs). */
    fun firstTableNodeId(): NodeId? = sourceNodeIds.firstOrNull()

    /** True when the node left the field as it was: its values are those of its input. */
    fun statusNotMeaningful(): Boolean = modificationStatus == FieldModificationStatus.Unaltered

    fun toCompiledField(): CompiledField = CompiledField(name, type, id)

    companion object {
        fun fromFieldDeclaration(
            index: Int,
            field: FieldDeclaration,
            modificationStatus: FieldModificationStatus = FieldModificationStatus.Unaltered,
        ): FieldInfo = FieldInfoBuilder.fromFieldDeclaration(index, field, modificationStatus)

        /** The preview field of the compiled [field], read from the input field named [oldName]. */
        fun fromCompiledField(
            field: CompiledField,
            oldName: String?,
            sourceNodeIds: List<NodeId>,
            modificationStatus: FieldModificationStatus,
        ): FieldInfo = FieldInfo(field.id, field.name, field.type, oldName, sourceNodeIds, modificationStatus)
    }
}

/** Makes [FieldInfo]s. */
object FieldInfoBuilder {
    /** A field with no name and no data: stands for the field of a column sent without it. */
    val empty = FieldInfo("", "", PrimitiveType.default)

    /** The field of the column at [index] of a file, declared as [field]. */
    fun fromFieldDeclaration(
        index: Int,
        field: FieldDeclaration,
        modificationStatus: FieldModificationStatus = FieldModificationStatus.Unaltered,
    ): FieldInfo = FieldInfo(
        id = field.name.ifEmpty { "COL$index" },
        name = field.name,
        type = field.type,
        oldName = field.name,
        modificationStatus = modificationStatus,
    )
}
