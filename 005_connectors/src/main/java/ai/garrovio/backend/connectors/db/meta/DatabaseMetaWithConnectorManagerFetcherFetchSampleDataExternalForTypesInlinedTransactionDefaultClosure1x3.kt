/*
 * Runs one sample query inside an already open transaction, choosing the query by the configured
 * sampling kind, then commits and returns the rows. The class is itself a suspending function of a
 * CoroutineScope, so an instance can be passed wherever such a transaction body is expected. Each
 * sampling branch receives the same transaction, settings and column list.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.sqlBuilder.sampling.SamplingUtils
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.SamplingKind
import kotlinx.coroutines.CoroutineScope

// Transaction body: fetches the sample rows with the configured sampling kind, then commits.
class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val sampleSettings: SampleSettings,
    private val sourceTable: Table,
    private val columns: List<Column>,
    private val sourceDB: Database,
    private val sourceConnector: Connector,
    private val type: TableType
) : suspend (CoroutineScope) -> List<ResultRow> {
    /**
     * The result comes from whichever branch runs. Commit and the debug log come only after that
     * branch returns, so an exception thrown by any branch skips both.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ResultRow> {
        val tx = this.transaction
        DatabaseMetaWithConnectorManagerFetcher.logger.info(DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x1)

        // A missing sampling kind is only warned about, not rejected. It is then treated as None
        // below.
        if (sampleSettings.samplingKind == null) {
            DatabaseMetaWithConnectorManagerFetcher.logger.warn(DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x2)
        }

        val result = when (sampleSettings.samplingKind ?: SamplingKind.None) {
            SamplingKind.None -> {
                // Selects every row of just the listed columns, with no sampling. The helper also
                // receives sampleSettings along with the query.
                tx.fetchSampleDataExternalForTypesRunQuery(
                    sampleSettings,
                    sourceTable.slice(columns).selectAll()
                )
            }

            SamplingKind.FirstRows -> {
                // The same column list is passed in both column positions, with false and null for
                // the two options after the settings. The last argument holds the transaction and
                // settings that run the built query.
                SamplingUtils.externalFirstRowsSamplingQuery(
                    sourceDB, sourceTable, columns, columns, sampleSettings,
                    false, null,
                    DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x3(tx, sampleSettings)
                )
            }

            SamplingKind.Random -> {
                // Unlike FirstRows, this branch also needs the transaction, the source connector
                // and the table type. It likewise ends with an object that holds tx and the
                // settings.
                SamplingUtils.externalRandomSamplingQuery(
                    tx, sourceDB, sourceConnector,
                    sourceTable, columns,
                    columns, sampleSettings,
                    false, null, this.type,
                    DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x4(tx, sampleSettings)
                )
            }
        }

        // Commits only once the when has produced a result, so the sampled rows are read before
        // the transaction ends.
        this.transaction.commit()
        logger.debug { "SQLTransaction(${this.name}) finished" }
        return result
    }
}
