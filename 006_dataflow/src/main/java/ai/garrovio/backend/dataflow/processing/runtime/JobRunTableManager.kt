/*
 * Manages the database tables that back job runs: it creates tables for artefact providers and
 * compiled nodes, looks up job-run table metadata, and resolves storage paths for tables of an
 * earlier run. Job-run table info is held in a bounded in-memory cache keyed by table reference
 * and filled from the job-run tables repository on a miss. Physical tables are created through the
 * TableManager or the Database. File-path calls go straight to the repository, and resetCache
 * forces later lookups back to it.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.repositories.jobrun.CreatedTable
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.buildPhysicalSchema
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.Duration.Companion.minutes
import kotlinx.io.files.Path

class JobRunTableManager(
    val tableManager: TableManager,
    private val jobRunTablesRepository: JobRunTablesRepository,
    private val userTablesRepository: UserTablesRepository,
) {

    private companion object {
        private val logger = KotlinLogging.logger { }

        const val DEFAULT_CACHE_SIZE = 128L
    }

    /**
     * Holds at most 128 entries, each dropped two minutes after its last access, so repository
     * changes made elsewhere can stay unseen until expiry or resetCache.
     */
    private val jobTableCache = Cache.Builder<JobRunTableReference, JobRunTableInfo>()
        .maximumCacheSize(DEFAULT_CACHE_SIZE)
        .expireAfterAccess((2).minutes)
        .build()

    /**
     * Artefact tables skip the job-run cache and repository entirely; the reference's string form
     * becomes the table name handed to createOrGetTable.
     */
    suspend fun createTableForArtefact(
        tableReference: JobRunTableReference,
        node: ArtefactProvider,
        db: Database,
        tableCreationConfig: TableCreationConfig
    ): CreatedTable {
        val logicalTableSchema = node.artefactSchema
        val physicalSchema = buildPhysicalSchema(logicalTableSchema, false)
        val table = tableManager.createOrGetTable(
            UserTableKind.ArtefactTable,
            tableReference.toString(),
            physicalSchema,
            db,
            tableCreationConfig
        )
        return table
    }

    suspend fun createTableForNode(
        tableReference: JobRunTableReference,
        node: CompiledNode?,
        db: Database,
        tableCreationConfig: TableCreationConfig,
        tableName: String? = null
    ): CreatedTable {
        // A null node yields a schema with no fields, and the table is still registered.
        val logicalTableSchema = LogicalTableSchema.fromPreviewFields(node?.previewFields ?: emptyList())
        val tableCreationConfigWithSubnode = tableCreationConfig.withNode(node)
        //use given name or default one
        val config = tableCreationConfigWithSubnode.copy(nameToUse = tableName ?: tableCreationConfigWithSubnode.nameToUse)

        // Lookup order is cache, then repository, then creation; existed is true only for the
        // first two paths.
        val jobRunTable = jobTableCache.get(tableReference)
        // a cache miss creates or fetches the table through the repository and caches it
        val (jobRunTableInfo, existed) = jobRunTable?.let { it to true }
            ?: (jobRunTablesRepository.getJobRunTable(tableReference)?.let { it to true }
                ?: (jobRunTablesRepository.createJobRunTable(tableReference, logicalTableSchema, config) to false))
            .also {
                // Runs only when the cache missed, so a later call with the same reference is
                // answered from the cache.
                jobTableCache.put(tableReference, it.first)
            }
        // The physical table is built only for a freshly registered job-run table and only when
        // creation is not postponed, so an existing table is never recreated.
        if (!existed && !tableCreationConfig.postponeCreationExecution) {
            logger.debug { "Create Physical table for job run: $tableReference" }
            db.createPhysicalTable(jobRunTableInfo.table)
        }
        // The result carries the name-overridden config and the existed flag, so callers can tell
        // reuse from creation.
        return CreatedTable.create(
            jobRunTableInfo.physicalTable,
            db,
            config,
            jobRunTableInfo.userTableId,
            existed
        )
    }

    /**
     * The loader runs only on a cache miss; an unknown reference throws IllegalArgumentException
     * instead of returning null.
     */
    internal suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo {
        return jobTableCache.get(tableReference) {
            jobRunTablesRepository.getJobRunTable(tableReference)
                ?: throw IllegalArgumentException("Table for $tableReference not found")
        }
    }

    /**
     * Fails with the same IllegalArgumentException as getJobRunTable when the reference is
     * unknown.
     */
    suspend fun getPhysicalTable(tableReference: JobRunTableReference): PhysicalTable {
        return getJobRunTable(tableReference).physicalTable
    }

    suspend fun getTableDefinition(tableReference: JobRunTableReference): TableDefinition {
        val runInfo = getJobRunTable(tableReference)
        return TableDefinition.fromRunInfo(runInfo)
    }

    /**
     * Ids that have no user-table entry are dropped by mapNotNull, so the result can be shorter
     * than idList.
     */
    suspend fun getDbUnitPaths(previousJobRunId: JobRunId, idList: List<String>): List<DBUnitPath> {
        val userTableIds = jobRunTablesRepository.getUserTableIds(previousJobRunId, idList)

        val userTableInfos = userTableIds
            .sortedWith(JobRunTableManagerGetDbUnitPathsInlinedSortedByDescendingClosure())
            .mapNotNull { userTablesRepository.getOrNull(it) }

        return userTableInfos.map { it.dbUnitPath }
    }

    suspend fun onDestinationFileStored(jobRunId: JobRunId, nodeId: NodeId, filePath: Path) {
        return jobRunTablesRepository.onDestinationFileStored(jobRunId, nodeId, filePath)
    }

    suspend fun checkFilePath(
        jobRunId: JobRunId, nodeId: NodeId, path: String
    ): String {
        return jobRunTablesRepository.checkFilePath(jobRunId, nodeId, path)
    }

    /**
     * Clears every cached entry; nothing is written back, since the cache only mirrors the
     * repository.
     */
    fun resetCache() {
        jobTableCache.invalidateAll()
    }
}
