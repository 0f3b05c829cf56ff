package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** A database seen by a connector; [readOnly] when it is shared or imported rather than the account's own. */
@Serializable
data class DatabaseMeta(val name: String, val readOnly: Boolean)

/** The schemas of one database. */
@Serializable
data class SchemaMeta(val database: String, val schemas: Array<String>) {
    override fun equals(other: Any?): Boolean =
        other is SchemaMeta && database == other.database && schemas.contentEquals(other.schemas)

    override fun hashCode(): Int = 31 * database.hashCode() + schemas.contentHashCode()
}

/** What a successful connection test found. */
@Serializable
sealed interface TestConnectionMeta {
    val dbs: Array<DatabaseMeta>
    val schemas: Array<SchemaMeta>
}

@Serializable
class PostgreSQLTestConnectionMeta(
    override val dbs: Array<DatabaseMeta>,
    override val schemas: Array<SchemaMeta>,
) : TestConnectionMeta

@Serializable
class SnowflakeTestConnectionMeta(
    override val dbs: Array<DatabaseMeta>,
    override val schemas: Array<SchemaMeta>,
    val warehouses: Array<String>,
) : TestConnectionMeta

@Serializable
enum class PingStatus { Ok, Error }

/** How long a connection test took, and how it ended. */
@Serializable
data class PingResult(val pingInMs: Int, val status: PingStatus, val error: String?)
