package ai.garrovio.graph.types

import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.connectors.Connection
import kotlinx.serialization.Serializable

/** A table or view of a database that a node reads or writes: `catalog.schema.table` through [connection]. */
@Serializable
data class DatabaseDataSource(
    val connection: Connection,
    val catalogName: String? = null,
    val schemaName: String = "",
    val tableName: String,
    val type: TableType = TableType.TABLE,
)
