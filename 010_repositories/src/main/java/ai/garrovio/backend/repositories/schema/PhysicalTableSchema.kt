/*
 * Models a physical table's column list and derives the columns kept outside preview.
 */
package ai.garrovio.backend.repositories.schema

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalTableSchema(
    val fields: List<PhysicalTableField>,
) {
    /**
     * Filtered once, when the schema is constructed.
     */
    val nonPreviewFields = fields.filterNot { it.isPreviewOnly }

    val nonPreviewFieldNames: List<String> get() = nonPreviewFields.map { it.name }
}
