/*
 * Produces sample rows for a node, reusing a shared preview cache keyed by node reference and
 * draft flag. On a cache miss it runs fetchQuery through SamplingUtils and stores the result. If
 * the cache throws ConcurrentModificationException, it queries directly and then tries to store
 * the result. When the source and execution databases are the same, the rows are imported into the
 * destination table. In that case an empty list is returned, and otherwise the rows themselves are
 * returned. The transaction is committed and completion is logged on every path that does not
 * throw.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.tools.tools.CacheLogger
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference

import kotlinx.coroutines.CoroutineScope

import java.util.ConcurrentModificationException

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val nodeReference: DeclaredNodeReference,
    private val nodeIsDraft: Boolean,
    private val sourceDB: Database,
    private val executionDb: Database,
    private val destinationTable: Table,
    private val flowSettings: FlowSettings,
    private val sourceConnector: Connector,
    private val source: DatabaseDataSource,
    private val sourceTable: Table,
    private val toSelect: List<Expression>,
    private val whereBuilder: Op?,
) : suspend (CoroutineScope) -> List<ResultRow> {
    override suspend fun invoke(scope: CoroutineScope): List<ResultRow> {
        val cache = SamplingUtils.dataPreview
        // Draft and non-draft previews of the same node get separate cache entries, so one never
        // serves the other.
        val key = nodeReference to nodeIsDraft
        val values = try {
            var cached = cache.get(key)
            // A null result means a miss, so the query runs only when nothing is cached for this
            // key.
            if (cached == null) {
                val value = with(SamplingUtils) {
                    transaction.fetchQuery(
                        flowSettings, sourceDB, sourceConnector, source, sourceTable,
                        toSelect, whereBuilder, destinationTable, nodeIsDraft
                    )
                }
                // Storing the value lets later calls with the same key skip the database query.
                cache.put(key, value)
                cached = value
            }
            CacheLogger.logger.debug(SamplingUtilsNewSampleExternalLambdaInlinedGetNonBlockingClosure1x1(key))
            cached
        } catch (e: ConcurrentModificationException) {
            // Cache was modified concurrently: fetch directly and try to store the result
            val value = with(SamplingUtils) {
                transaction.fetchQuery(
                    flowSettings, sourceDB, sourceConnector, source, sourceTable,
                    toSelect, whereBuilder, destinationTable, nodeIsDraft
                )
            }
            val cacheLogger = CacheLogger.logger
            try {
                // A failed store is logged and ignored, so the freshly fetched rows are still
                // returned.
                cache.put(key, value)
            } catch (putError: Throwable) {
                val commentValue = "Cache put failed"
                // commentValue is a non-blank constant, so sfx is always ": Cache put failed".
                val sfx = if (commentValue.isBlank()) "" else ": $commentValue"
                cacheLogger.error(putError, SamplingUtilsNewSampleExternalLambdaInlinedGetNonBlockingClosure1x2(sfx))
            }
            value
        }
        // Importing happens only when the data can be written inside the same database that
        // executes the flow.
        if (sourceDB == executionDb) {
            sourceDB.dialect.functionProvider.importValues(destinationTable, values, transaction)
        }
        // Example: with the source equal to the execution database, rows were already imported, so
        // the caller receives an empty list.
        val result = if (sourceDB != executionDb) values else emptyList()
        // The commit comes after the import, so the imported rows and the transaction end
        // together.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return result
    }
}
