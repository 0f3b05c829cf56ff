package ai.garrovio.graph.types

import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.connectors.Connection
import kotlinx.serialization.Serializable

/** A table or view of a database that a node reads or writes. */
@Serializable
data class DatabaseDataSource(
    val connection: Connection,
    val tableName: String,
    val schemaName: String? = null,
    val catalogName: String? = null,
    val type: TableType = TableType.TABLE,
)
