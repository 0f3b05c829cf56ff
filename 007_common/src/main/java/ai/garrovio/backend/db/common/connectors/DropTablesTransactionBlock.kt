/*
 * Drops the tables of each (catalog, schema) group inside the given transaction, then commits. For
 * every group it points the connection at that catalog and schema through the connector, then
 * drops the tables in chunks. A failing chunk is logged and skipped while later chunks still run.
 * An SQLException escaping the loop, such as one from setting the context, ends the remaining
 * groups and is only logged, and the commit runs either way.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger

import java.sql.SQLException

import kotlinx.coroutines.CoroutineScope

class DropTablesTransactionBlock(
    private val transaction: Transaction,
    private val name: String,
    private val dbUnitGrouped: Map<Pair<String, String>, List<DBUnitPath>>,
    private val connector: Connector,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope)  {
        try {
            dbUnitGrouped.forEach { (key, userTables) ->
                val catalogName = key.first
                val schemaName = key.second

                // Each path is rebuilt with the group's schema and catalog, keeping only name and
                // type from the stored entry.
                val tables = userTables.map { Table(DBUnitPath(it.name, schemaName, catalogName, it.type)) }
                Connector.logger.info(ConnectorDropTablesClosure2x1x1(userTables))

                connector.setupDatabaseContext(
                    transaction.connection,
                    catalogName, schemaName
                )

                // For example, 150 tables give chunks of 64, 64 and 22, with one drop call per
                // chunk.
                tables.chunked(64).forEach { chunk: List<Table> ->
                    try {
                        SchemaUtils.drop(chunk, transaction, true)
                    } catch (cause1: Throwable) {
                        // The constant is non-blank, so the logged suffix is always ": Drop tables
                        // failed".
                        val commentValue = "Drop tables failed"
                        Connector.logger.error(
                            cause1,
                            ConnectorDropTablesLambdaInlinedCatchClosure1x0x1x1((if (commentValue.isBlank()) "" else ": $commentValue"))
                        )
                    }
                }
            }
        } catch (cause: SQLException) {
            Connector.logger.error(ConnectorDropTablesClosure2x2(cause))
        }
        // Commit runs whether or not any drop failed, so tables dropped by successful chunks stay
        // dropped.
        transaction.commit()
        logger.debug(ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x3x1(name))
    }
}
