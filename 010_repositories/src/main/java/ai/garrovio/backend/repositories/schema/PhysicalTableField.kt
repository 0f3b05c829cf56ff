/*
 * Describes one serializable physical table column: its name, system name, field type and
 * preview-only flag.
 */
package ai.garrovio.backend.repositories.schema

import ai.garrovio.types.graph.expression.FieldType
import kotlinx.serialization.Serializable

@Serializable
data class PhysicalTableField(
    val name: String,
    val systemName: String,
    val type: FieldType,
    val isPreviewOnly: Boolean,
) {
    /**
     * An empty companion can still be given extension functions that are called on the type name.
     */
    companion object
}
