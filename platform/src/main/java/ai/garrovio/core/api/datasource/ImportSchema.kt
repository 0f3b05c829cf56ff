package ai.garrovio.core.api.datasource

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.types.api.sources.DataSourceProperties
import ai.garrovio.types.api.sources.EmptyDataSourceProperties
import kotlinx.serialization.Serializable

/** How a file source was read in the exports of older versions: the reading settings and the fields found. */
@Serializable
data class ImportSchema(
    val dataSourceProperties: DataSourceProperties = EmptyDataSourceProperties,
    val fields: List<FieldDeclaration> = emptyList(),
    val rowsCount: Long = 0,
) {
    companion object {
        val empty = ImportSchema()
    }
}
