/*
 * Samples rows from a source table, copies them into a destination table and keeps the fetched
 * rows in an in-memory preview cache. newSampleExternal opens a transaction on the source database
 * and calls fetchQuery. fetchQuery sets the time zone and the catalog and schema context, then
 * picks a query by sampling kind: a plain select, a dialect-built first-rows query, or a
 * dialect-built random query that may use a system schema and helper statements. The rows are
 * cached under the node reference and draft flag, then inserted into the destination. newSample
 * only builds a query without running it, and resetDataPreviewCache drops a node's cached
 * previews.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.tools.collections.toArrayList
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.cache.SAMPLING_DATA_PREVIEW_EXPIRE_AFTER_WRITE
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.SamplingKind
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

object SamplingUtils {
    private val logger = KotlinLogging.logger {}

    /**
     * The key pairs the node reference with the draft flag, so a node's draft preview and
     * non-draft preview are stored as separate entries. The size limit comes from configuration,
     * and each entry expires a fixed time after it is written.
     */
    internal val dataPreview: Cache<Pair<DeclaredNodeReference, Boolean>, List<ResultRow>> =
        Cache.Builder<Pair<DeclaredNodeReference, Boolean>, List<ResultRow>>()
            .maximumCacheSize(GarrovioConfig.cache.samplingDataPreviewMaxCacheSize)
            .expireAfterWrite(SAMPLING_DATA_PREVIEW_EXPIRE_AFTER_WRITE)
            .build()

    /**
     * Does nothing when no columns are selected. Otherwise it fetches inside one source
     * transaction and then inserts the rows, either in that same transaction or in a second
     * transaction on the execution database.
     */
    suspend fun newSampleExternal(
        sourceTable: Table,
        source: DatabaseDataSource,
        destinationTable: Table,
        executionDb: Database,
        sourceConnector: Connector,
        flowSettings: FlowSettings,
        nodeIsDraft: Boolean,
        nodeReference: DeclaredNodeReference,
        toSelect: List<Expression>,
        whereBuilder: Op? = null
    ) {
        if (toSelect.isEmpty()) {
            logger.info { "No columns has been selected for newSampleExternal sample. Do nothing." }
            return
        }

        val sourceDB = sourceConnector.db

        val transactionName = "newSampleExternal"

        // The block's last expression, rows, becomes sampleList. The preview is cached even when
        // the fetch returns no rows, so an empty result replaces any older preview for the same
        // key.
        val sampleList = transaction(sourceDB, transactionName) {
            val rows = fetchQuery(
                flowSettings,
                sourceDB,
                sourceConnector,
                source,
                sourceTable,
                toSelect,
                whereBuilder,
                destinationTable,
                nodeIsDraft
            )
            dataPreview.put(nodeReference to nodeIsDraft, rows)
            // Source and execution databases are the same: the sample is written within this transaction
            if (sourceDB == executionDb) destinationTable.insertRows(rows)
            rows
        }

        // An empty sample skips the second transaction entirely.
        if (sampleList.isEmpty()) return

        // When both databases are the same, the rows were already inserted inside the source
        // transaction, and inserting them again here would write them twice.
        if (sourceDB == executionDb) return

        val insertName = "newSampleExternalInsertValues"

        transaction(executionDb, insertName) {
            // The flow's time zone is applied to the execution connection too, so the insert runs
            // with the same time zone setting that the fetch used on the source.
            executionDb.setTimezone(this, flowSettings.dateTime().timeZone)
            destinationTable.insertRows(sampleList)
        }
    }

    /**
     * Prepares the source connection and returns the sample rows for the configured sampling kind.
     * It must run inside the transaction that the rows are read from, because the time zone and
     * database context are set on that transaction's connection.
     */
    internal fun Transaction.fetchQuery(
        flowSettings: FlowSettings,
        sourceDB: Database,
        sourceConnector: Connector,
        source: DatabaseDataSource,
        sourceTable: Table,
        toSelect: List<Expression>,
        whereBuilder: Op?,
        destinationTable: Table,
        nodeIsDraft: Boolean
    ): List<ResultRow> {
        val sampleSettings = flowSettings.sample()

        // This local wrapper binds the current transaction and sample settings, so the strategy
        // helpers receive a one-argument function. It resolves to the three-argument runQuery
        // below.
        fun runQuery(query: Query): List<ResultRow> = runQuery(this, sampleSettings, query)

        sourceDB.setTimezone(this, flowSettings.dateTime().timeZone)

        // The context is set before any sampling query runs in this transaction.
        sourceConnector.setupDatabaseContext(
            connection = connection,
            catalog = source.catalogName,
            schema = source.schemaName
        )

        // A missing sampling kind is treated as None, the same fallback that newSample uses.
        return when (sampleSettings.samplingKind ?: run {
            logger.warn { "Sampling kind is null, fallback to SamplingKind.None" }
            SamplingKind.None
        }) {
            // With no sampling, every selected expression is read from the source table, and the
            // optional where filter still applies.
            SamplingKind.None -> {
                runQuery(
                    sourceTable.addMetaAndSelect(
                        toSelect,
                        whereBuilder = whereBuilder
                    )
                )
            }

            SamplingKind.FirstRows -> {
                externalFirstRowsSamplingQuery(
                    sourceDB = sourceDB,
                    sourceTable = sourceTable,
                    toSelect = toSelect,
                    sampleSettings = sampleSettings,
                    runQuery = { runQuery(it) },
                    nodeIsDraft = nodeIsDraft,
                    whereBuilder = whereBuilder,
                    destinationTableColumns = destinationTable.filterOutIdColumns()
                )
            }

            // The source table type is passed through so the dialect can build the random query
            // differently for different kinds of table.
            SamplingKind.Random -> {
                externalRandomSamplingQuery(
                    transaction = this,
                    sourceDB = sourceDB,
                    sourceConnector = sourceConnector,
                    sourceTable = sourceTable,
                    toSelect = toSelect,
                    destinationTableColumns = destinationTable.filterOutIdColumns(),
                    runQuery = { runQuery(it) },
                    sampleSettings = sampleSettings,
                    nodeIsDraft = nodeIsDraft,
                    whereBuilder = whereBuilder,
                    sourceTableType = source.type
                )
            }
        }
    }

    // Fetches the sample rows and warns when fetching is slow
    internal fun runQuery(transaction: Transaction, sampleSettings: SampleSettings, query: Query): List<ResultRow> {
            // A fetch that takes longer than this is logged as a warning. For example, a fetch
            // lasting 12 seconds is logged, while one lasting 9 seconds is not.
            val warnThreshold = 10.toDuration(DurationUnit.SECONDS)

            return measureTimedValue {
                // A SQLException is logged and turned into an empty list, so callers see an empty
                // sample rather than an error. newSampleExternal then caches that empty preview
                // and skips the insert.
                try {
                    query.iterator(transaction).toArrayList(sampleSettings.samplingSizeOrDefault)
                } catch (e: SQLException) {
                    logger.error { "Error while fetching external sampling: ${e.message}" }
                    listOf()
                }
            }.also {
                if (it.duration > warnThreshold) {
                    logger.warn { "Fetch external sample data took: ${it.duration}" }
                }
            }.value
    }

    /**
     * Returns an empty list when no columns are selected. Otherwise the dialect's function
     * provider builds the first-rows query, using the destination columns without their id
     * columns, and the given runQuery executes it.
     */
    fun externalFirstRowsSamplingQuery(
        sourceDB: Database,
        sourceTable: Table,
        toSelect: List<Expression>,
        destinationTableColumns: List<Column>,
        sampleSettings: SampleSettings,
        nodeIsDraft: Boolean,
        whereBuilder: Op?,
        runQuery: (query: Query) -> List<ResultRow>
    ): List<ResultRow> {
        if (toSelect.isEmpty()) {
            logger.info { "No columns has been selected for externalFirstRowsSamplingQuery. Do nothing." }
            return listOf()
        }

        return runQuery(
            sourceDB.dialect.functionProvider.newFirstRowsSampleQuery(
                source = sourceTable,
                toSelect = toSelect,
                sampleSettings = sampleSettings,
                nodeIsDraft = nodeIsDraft,
                whereBuilder = whereBuilder,
                destinationTableColumns = destinationTableColumns
            )
        )
    }

    /**
     * Statement order matters here: the system schema is created, the dialect builds a main query
     * with an optional prior query and an optional cleanup statement, the cleanup runs, the prior
     * query runs, the main query is fetched, and the cleanup runs once more.
     */
    fun externalRandomSamplingQuery(
        transaction: Transaction,
        sourceDB: Database,
        sourceConnector: Connector,
        sourceTable: Table,
        toSelect: List<Expression>,
        destinationTableColumns: List<Column>,
        sampleSettings: SampleSettings,
        nodeIsDraft: Boolean,
        whereBuilder: Op?,
        sourceTableType: TableType,
        runQuery: (query: Query) -> List<ResultRow>
    ): List<ResultRow> {
        if (toSelect.isEmpty()) {
            logger.info { "No columns has been selected for externalRandomSamplingQuery sample. Do nothing." }
            return listOf()
        }

        // An empty system schema name stays empty. Any other name is quoted by the source
        // database's identifier manager when it can be.
        val systemSchema = sourceConnector.systemSchema.let {
            if (it.isEmpty()) "" else sourceDB.identifierManager.quoteTokenIfPossible(it)
        }

        // Schema creation may fail on shared databases; the failure is only logged
        try {
            transaction.exec("CREATE SCHEMA IF NOT EXISTS $systemSchema")
        } catch (t: Throwable) {
            val commentValue = "Probably shared database or not enough permissions for creating $systemSchema: "

            val sfx = if (commentValue.isBlank()) "" else ": $commentValue"

            logger.error(t) { "Exception caught$sfx" }
        }

        // The destructured triple holds the query to fetch, an optional statement to run before
        // it, and an optional cleanup statement.
        val (query, priorQuery, cleanUpStatement) = sourceDB.dialect.functionProvider.newRandomSampleQuery(
            source = sourceTable,
            toSelect = toSelect,
            sampleSettings = sampleSettings,
            nodeIsDraft = nodeIsDraft,
            whereBuilder = whereBuilder,
            destinationTableColumns = destinationTableColumns,
            systemSchema = systemSchema,
            transaction = transaction,
            sourceTableType = sourceTableType
        )

        // Running the cleanup first means the prior statement starts without leftovers from an
        // earlier run.
        if (cleanUpStatement != null) transaction.exec(cleanUpStatement)

        // The prior query is rendered to SQL for the transaction's database and executed before
        // the fetch, so the main query can rely on what it sets up.
        priorQuery?.let { transaction.exec(it.prepareSQL(transaction.db)) }

        val result = runQuery(query)

        if (cleanUpStatement != null) transaction.exec(cleanUpStatement)

        return result
    }

    /**
     * Builds a sampling query without executing it, and returns null when no columns are selected.
     * Random is treated like None here, so it produces a plain select. The first-rows query is
     * built as non-draft and without a where filter.
     */
    fun newSample(
        sourceTable: Table,
        destinationTable: Table,
        sourceDB: Database,
        sampleSettings: SampleSettings,
        toSelect: List<Expression>
    ): Query? {
        if (toSelect.isEmpty()) {
            logger.info { "No columns has been selected for newSample method. Do nothing." }
            return null
        }
        return when (sampleSettings.samplingKind ?: run {
            logger.warn { "Sampling kind is null, fallback to SamplingKind.None" }
            SamplingKind.None
        }) {
            SamplingKind.None, SamplingKind.Random -> {
                sourceTable.addMetaAndSelect(toSelect)
            }

            SamplingKind.FirstRows -> {
                sourceDB.dialect.functionProvider.newFirstRowsSampleQuery(
                    source = sourceTable,
                    toSelect = toSelect,
                    sampleSettings = sampleSettings,
                    nodeIsDraft = false,
                    whereBuilder = null,
                    destinationTableColumns = destinationTable.filterOutIdColumns()
                )
            }
        }
    }

    /**
     * Both the draft and the non-draft preview of the node are invalidated, because the cache
     * keeps them under separate keys.
     */
    fun resetDataPreviewCache(nodeReference: DeclaredNodeReference) {
        dataPreview.invalidate(nodeReference to false)
        dataPreview.invalidate(nodeReference to true)
    }
}
