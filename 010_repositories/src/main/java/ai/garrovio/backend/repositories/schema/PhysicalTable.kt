/*
 * Pairs a table with and without preview fields with its schema, and exposes the schema's
 * non-preview field names.
 */
package ai.garrovio.backend.repositories.schema

import ai.garrovio.backend.db.common.sqlBuilder.Table

data class PhysicalTable(
    // always table with preview fields
    val table: Table,
    val tableWithoutPreviewFields: Table,
    val physicalTableSchema: PhysicalTableSchema,
) {
    /**
     * Read from physicalTableSchema on each access rather than stored.
     */
    val nonPreviewFieldNames: List<String> get() = physicalTableSchema.nonPreviewFieldNames
}
