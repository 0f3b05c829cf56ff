package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.io.files.Path

/** The tables the nodes of job runs write, each known by the fetch id its rows are read with. */
interface JobRunTablesRepository : IdRepository<FetchId, JobRunTableInfo> {
    suspend fun createJobRunTable(
        tableReference: JobRunTableReference,
        schema: LogicalTableSchema,
        tableCreationConfig: TableCreationConfig,
    ): JobRunTableInfo

    suspend fun getFetchId(userTableId: UserTableId): FetchId

    suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo?

    suspend fun getUserTableIds(jobRunId: JobRunId, nodeIdList: List<String>): List<UserTableId>

    /** Tells that the destination node [nodeId] of the job run wrote [file]. */
    suspend fun onDestinationFileStored(jobRunId: JobRunId, nodeId: NodeId, file: Path)

    /** A path where the file the node wrote can be read on this server. */
    suspend fun checkFilePath(jobRunId: JobRunId, nodeId: NodeId, path: String): String
}
