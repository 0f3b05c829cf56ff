/*
 * Gathers metadata for one PostgreSQL table or view inside an already open transaction, run as a
 * suspend function that takes a coroutine scope. It picks a table or view meta object by unit
 * type, fills its columns from the column query, then runs a COUNT(*) query for the row count and
 * records the column count. The transaction is committed only after both queries, and the finish
 * message is logged last.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseTableMeta
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.api.database.DatabaseViewMeta
import ai.garrovio.core.graph.introspection.kind.enums.TableType

import kotlinx.coroutines.CoroutineScope

internal class PostgresMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val unitType: TableType,
    private val unitName: String,
    private val schemaName: String
) : suspend (CoroutineScope) -> DatabaseUnit {
    override suspend fun invoke(scope: CoroutineScope): DatabaseUnit {
        val unitMeta =
            when (unitType) {
                TableType.TABLE -> {
                    DatabaseTableMeta(unitName, schemaName, null)
                }

                TableType.VIEW -> {
                    DatabaseViewMeta(unitName, schemaName, null)
                }
            }.also { unitMeta ->
                unitMeta.columns.addAll(
                    with(PostgresMetaFetcher) {
                        // Errors from the column query are not caught here, so they leave the
                        // block before the commit below.
                        transaction.requestPostgresColumnsMetaResult(
                            schemaName,
                            unitName
                        )
                    }
                )
                // Row count falls back to "0" when the count query fails
                unitMeta.rowsCount =
                    try {
                        // Doubling embedded double quotes keeps names intact inside quoted
                        // identifiers, so a schema named my"s becomes "my""s".
                        val quotedSchema = schemaName.replace("\"", "\"\"")
                        val quotedUnit = unitName.replace("\"", "\"\"")
                        val countResultSet =
                            transaction.connection.prepareStatement(
                                "SELECT COUNT(*) as rows_n FROM \"$quotedSchema\".\"$quotedUnit\"".trimIndent(),
                                false
                            ).executeQuery()

                        var value =
                            if (countResultSet.next()) countResultSet.getString("rows_n") else null
                        countResultSet.close()
                        // When there is no result row or the count is null, this gives "0", the
                        // same as the failure fallback, and the count stays a string.
                        value ?: "0"
                    } catch (_: Exception) {
                        "0"
                    }

                // This runs after the columns are added, so it matches the size of the fetched
                // list.
                unitMeta.columnsCount = unitMeta.columns.size
            }

        transaction.commit()
        logger.debug(TransactionFinishedMessage(name))

        return unitMeta
    }
}
