package ai.garrovio.core.api.database

import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A column of a database table or view, with the database's name of its type and its maximum length (0: none). */
@Serializable
data class DatabaseColumnMeta(val name: String, val dataType: String, val length: Int)

/** A table or view of a schema, by name; [type] is the name of its [TableType]. */
@Serializable
data class DatabaseUnitName(val name: String, val type: String)

/** A table or view of a database: where it is, its columns, and how many rows it holds. */
@Serializable
sealed class DatabaseUnit {
    abstract val name: String
    abstract val schema: String
    abstract val catalog: String?
    abstract val type: TableType

    val columns: MutableList<DatabaseColumnMeta> = ArrayList()
    var columnsCount: Int = 0

    /** The number of rows, as the database wrote it. */
    var rowsCount: String = "0"

    /** `catalog.schema.name`, without the catalog when there is none. */
    fun qualified(): String = listOfNotNull(catalog, schema, name).joinToString(".")
}

@Serializable
@SerialName("table")
class DatabaseTableMeta(override val name: String, override val schema: String, override val catalog: String?) : DatabaseUnit() {
    override val type: TableType get() = TableType.TABLE
}

@Serializable
@SerialName("view")
class DatabaseViewMeta(override val name: String, override val schema: String, override val catalog: String?) : DatabaseUnit() {
    override val type: TableType get() = TableType.VIEW
}

/** What a connector's database holds, down to the level its request named: databases, schemas, units, one unit. */
@Serializable
class DatabaseMetaInfo(
    val connectorId: ConnectorId,
    val dbNames: Array<String>,
    val schemas: Array<String>?,
    val unitNames: Array<DatabaseUnitName>?,
    val meta: DatabaseUnit?,
)

/** Identifies a unit's metadata in a cache. */
data class DbMetaCacheKey(
    val unitType: String,
    val unit: String,
    val dbName: String,
    val schema: String,
    val connectorId: ConnectorId,
)
