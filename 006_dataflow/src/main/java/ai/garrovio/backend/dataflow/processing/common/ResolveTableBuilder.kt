/*
 * Builds ResolveTables that map field names to ResolveItems, each pairing a column's physical name
 * with the column. Names and columns are matched purely by list position.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.backend.db.common.ResolveItem
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.types.graph.field.CompiledField

object ResolveTableBuilder {

    fun build(
        sourceFieldNames: List<String>,
        sourceColumns: List<Column>,
        target: Table? = null,
        targetFields: List<CompiledField> = emptyList(),
    ): ResolveTable {
        // zip stops at the shorter list, and toMap keeps the last entry for a repeated name. For
        // example, names [a, a] over columns [c1, c2] give a -> c2.
        val sourceFields: Map<String, ResolveItem> = sourceColumns
            .zip(sourceFieldNames) { c, sourceFieldName -> sourceFieldName to ResolveItem(c.physicalName, c) }.toMap()

        // Id columns are removed before pairing, so targetFields must follow the order of the
        // remaining columns. A null target gives an empty map.
        val targetFieldsMap: Map<String, ResolveItem> = target
            ?.filterOutIdColumns()
            ?.zip(targetFields) { c, f -> f.name to ResolveItem(c.physicalName, c) }
            ?.toMap()
            ?: emptyMap()

        return ResolveTable(sourceFields, targetFieldsMap)
    }

    fun buildFromDeclarations(
        fields: List<FieldDeclaration>,
        columns: List<Column>
    ): ResolveTable {
        // Only the source-side map is passed here.
        return ResolveTable(
            fields.zip(columns) { f, c -> f.name to ResolveItem(c.physicalName, c) }.toMap()
        )
    }
}
