/*
 * Suspend closure that prepares the given SQL on the transaction's connection, turns the
 * statement's column metadata into field declarations, and returns them with the SQL as SqlMeta.
 * The steps run in a fixed order on that one connection: set the database context, prepare, read
 * metadata, commit, then log.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.isMeta
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.expression.PrimitiveType
import kotlinx.coroutines.CoroutineScope

// Reads the column metadata of a prepared SQL statement inside a transaction, skipping meta columns.
public class SnowflakeMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val thisTransaction: Transaction,
    private val name: String,
    private val connector: Connector,
    private val sql: String
) : suspend (CoroutineScope) -> SqlMeta {

    override suspend fun invoke(scope: CoroutineScope): SqlMeta {
        // Runs before prepareStatement so the statement is prepared on a connection whose context
        // is already set.
        connector.setupDatabaseContext(thisTransaction.connection, null, null)
        val statement = thisTransaction.connection.prepareStatement(sql, true)
        val metaData = statement.metaData
        // Column indexes are 1-based, so a statement with zero columns yields an empty array;
        // unrecognised type names fall back to PrimitiveType.default.
        val fields =
            (1..metaData.columnCount)
                .map { i ->
                    FieldDeclaration(
                        metaData.getColumnName(i),
                        FieldTypeUtils.guessPrimitiveType(metaData.getColumnTypeName(i))
                        ?: PrimitiveType.default
                    )
                }
                .filterNot { isMeta(it.name) }
                .toTypedArray()
        val sqlMeta = SqlMeta(sql, fields)
        // Commit happens only after the metadata is built; if any earlier step throws, this method
        // neither commits nor logs.
        thisTransaction.commit()
        logger.debug(TransactionFinishedMessage(name))
        return sqlMeta
    }
}
