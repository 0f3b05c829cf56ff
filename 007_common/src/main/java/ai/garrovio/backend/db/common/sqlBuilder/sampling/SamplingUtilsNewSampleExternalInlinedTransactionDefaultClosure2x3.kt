/*
 * Writes sampled rows into a destination table inside a given transaction and then commits it. It
 * first sets the execution database's time zone on that transaction from the flow settings. It
 * then imports the values through the dialect's function provider, commits, and logs completion.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.types.graph.settings.flow.FlowSettings

import kotlinx.coroutines.CoroutineScope

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x3(
    private val transaction: Transaction,
    private val name: String,
    private val executionDb: Database,
    private val flowSettings: FlowSettings,
    private val destinationTable: Table,
    private val values: List<ResultRow>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the import so the rows are written under the flow's time zone.
        executionDb.setTimezone(
            transaction,
            flowSettings.dateTime().timeZone
        )
        executionDb.dialect.functionProvider.importValues(destinationTable, values, transaction)
        // Reached only if the import returns normally; a throw skips both the commit and the
        // finished log line.
        transaction.commit()

        logger.debug { "SQLTransaction($name) finished" }
    }
}
