/*
 * Keeps job-run table records as JSON files, one per table, under a jobRunTables folder through
 * the RepositoryFS base, and answers every lookup by scanning all stored records. Creating a table
 * builds a JobRunTableInfo from the id the base assigns. Queries filter the loaded records by job
 * run, node or user table id. For garbage collection, markGarbage must run first: it asks the
 * job-run collector which runs are garbage, deletes their table records and remembers them in a
 * shared set, which getGarbageIds then reports and sweepGarbage empties.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsGarbageCollector
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.nonPreviewPhysicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.JobRunTableId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * Serves both as the job-run table store and as a garbage collector driven by
 * JobRunsGarbageCollector, so table records follow the deletion of their job runs.
 */
class JobRunTablesRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
    private val jobRunsGarbageCollector: JobRunsGarbageCollector
) : RepositoryFS<FetchId, JobRunTableInfo>(
    lifetime = lifetime,
    repositoryPath = Path(dbDataPath, folderName),
    serializer = serializer,
    kSerializer = JobRunTableInfo.serializer()
), JobRunTablesRepository, JobRunTablesGarbageCollector {

    companion object {
        const val folderName = "jobRunTables"
    }

    override fun garbageCollectionOrder(): Int {
        return 4
    }

    private fun getJobRunIds(): List<JobRunId> {
        return getAllIds().map { JobRunId(it) }
    }

    override suspend fun createJobRunTable(
        tableReference: JobRunTableReference,
        schema: LogicalTableSchema,
        tableCreationConfig: TableCreationConfig
    ): JobRunTableInfo {
        // The single id from createAndSave backs both the UserTableId and the JobRunTableId, and
        // the record starts with isDeleted false.
        return createAndSave { id ->
            val userTableId = UserTableId(id)
            // owner is the reference's string form, which ties the database unit to this job run
            // and node.
            val dbUnitPath = asDbUnitPath(
                    tableCreationConfig = tableCreationConfig,
                    userTableKind = UserTableKind.JobRunTable,
                    id = userTableId.id,
                    owner = tableReference.toString()
            )
            JobRunTableInfo(
                jobRunTableId = JobRunTableId(id),
                jobRunId = tableReference.jobRunId,
                nodeId = tableReference.nodeId,
                schema = schema,
                physicalTableSchema = schema.nonPreviewPhysicalTableSchema,
                userTableId = userTableId,
                dbUnitPath = dbUnitPath,
                connectorId = tableCreationConfig.connectorId,
                isDeleted = false,
            )
        }
    }

    override suspend fun getFetchId(userTableId: UserTableId): FetchId {
        // Scans all records, and first throws NoSuchElementException when no record has this user
        // table id.
        return getAll().first { it.userTableId == userTableId }.fetchId
    }

    override suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo? {
        // Returns the first record that matches both the job run and the node, or null if none
        // does.
        return getAll().firstOrNull {
            it.jobRunId == tableReference.jobRunId && it.nodeId == tableReference.nodeId
        }
    }

    override suspend fun getUserTableIds(
        jobRunId: JobRunId,
        nodeIdList: List<String>
    ): List<UserTableId> {
        // The set gives constant-time membership while filtering, and the raw node id strings are
        // compared with nodeId.id; e.g. the list ["a","a","b"] becomes {"a","b"} and matches this
        // run's tables for node a or b.
        val nodeIdSet = nodeIdList.toSet()
        return getAll().filter {
            jobRunId == it.jobRunId && nodeIdSet.contains(it.nodeId.id)
        }.map { it.userTableId }
    }

    suspend fun getJobRunTables(jobRunId: JobRunId): List<JobRunTableInfo> {
        return getAll().filter { jobRunId == it.jobRunId }
    }

    override suspend fun markGarbage() {
        val jobRunIdsToDelete = jobRunsGarbageCollector.getGarbageIds()
        // When there are no garbage runs, nothing is marked and garbage stays unchanged.
        if (jobRunIdsToDelete.isEmpty()) {
            return
        }
        // Stored ids are wrapped as JobRunId and kept only when the collector named them.
        val jobRunTableIdsToDelete = getJobRunIds().filter { jobRunIdsToDelete.contains(it) }
        if (jobRunTableIdsToDelete.isEmpty()) {
            return
        }
        // Records stay in garbage after deletion, so getGarbageIds can still report their user
        // table ids until sweepGarbage runs.
        garbage.addAll(getAll().filter { jobRunTableIdsToDelete.contains(it.jobRunId) })
        for (jobRunTableToDelete in garbage) {
            delete(jobRunTableToDelete.fetchId)
        }
    }

    /**
     * Shared by markGarbage, getGarbageIds and sweepGarbage; marking fills it and only sweeping
     * empties it.
     */
    private val garbage = HashSet<JobRunTableInfo>()

    override suspend fun getGarbageIds(): Set<UserTableId> {
        // The result set is sized to the garbage count up front, and records that share a user
        // table id collapse into one entry.
        return garbage.mapTo(HashSet(garbage.size)) { it.userTableId }
    }

    override suspend fun sweepGarbage() {
        garbage.clear()
    }

    override suspend fun onDestinationFileStored(jobRunId: JobRunId, nodeId: NodeId, file: Path) {
        // Nothing to record in the file-system store.
    }

    /**
     * Returns the path unchanged.
     */
    override suspend fun checkFilePath(jobRunId: JobRunId, nodeId: NodeId, path: String): String = path

    override fun JobRunTableInfo.toPath(): Path {
        // The file name joins the job run id and the fetch id, e.g. run "r1" and fetch "7" give
        // r1.7.json.
        return Path(
            repositoryPath,
            "${jobRunId.id}.${fetchId.id}.json"
        )
    }

    override fun FetchId.toInteger(): Int {
        return id.toInt()
    }
}
