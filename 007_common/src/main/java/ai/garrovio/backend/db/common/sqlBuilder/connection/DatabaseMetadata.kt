package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.Table
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.DatabaseMetaData

/**
 * The JDBC metadata of [db], read through the connection that [metaConnection] gives.
 * A request that fails because the connection was lost is retried once on a new connection.
 */
class DatabaseMetadata(val db: Database, private val metaConnection: () -> Connection) {
    private var cached: DatabaseMetaData? = null

    val metadata: DatabaseMetaData
        get() = cached?.takeUnless { it.connection.isClosed } ?: metaConnection().metaData.also { cached = it }

    /** Closes the meta connection, so that the next request opens a new one. */
    fun reopenConnection(reason: String?) {
        logger.warn { "Reopen the metadata connection: $reason" }
        cached = null
        runCatching { metaConnection().close() }
    }

    fun resetCaches() {
        cached = null
    }

    fun <T> safeMetadataRequest(request: (DatabaseMetaData) -> T): T = try {
        request(metadata)
    } catch (e: Throwable) {
        if (db.dialect.isIOException(e)) {
            reopenConnection(e.localizedMessage)
            request(metadata)
        } else {
            logger.catching(e)
            throw e
        }
    }

    val identifierManager: IdentifierManager by lazy { IdentifierManager(DatabaseMetadataIdentifierManagerClosure(this)) }

    val supportsAlterTableWithAddColumn: Boolean get() = safeMetadataRequest { it.supportsAlterTableWithAddColumn() }

    val supportsMultipleResultSets: Boolean get() = safeMetadataRequest { it.supportsMultipleResultSets() }

    val storesUpperCaseIdentifiers: Boolean get() = safeMetadataRequest { it.storesUpperCaseIdentifiers() }

    /** Whether the table or view of [table] is in the database. */
    fun tableExists(table: Table): Boolean = safeMetadataRequest { md ->
        md.getTables(table.catalogName, table.schemaName, table.nonQuotedTableName, null).use { it.next() }
    }

    /** The names of the columns the database has for [table]. */
    fun columnNames(table: Table): Set<String> = safeMetadataRequest { md ->
        md.getColumns(table.catalogName, table.schemaName, table.nonQuotedTableName, null).toList { getString("COLUMN_NAME") }.toSet()
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
