/*
 * Gives job run table operations one entry point that holds both a file-system-backed local
 * repository and a client-backed remote one, with a SyncServerSentinel passed to the base
 * provider. Each method passes its arguments unchanged to the same method on whichever repository
 * the base class picks, and returns that result as is. The provider keeps no state and needs no
 * call order of its own.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.io.files.Path

// Every call is forwarded to the repository selected by suspendServiceCall.
class JobRunTablesRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: JobRunTablesRepositoryFS,
    remoteRepository: JobRunTablesRepositoryClient,
): AppIdRepositoryRemoteAwareProvider<FetchId, JobRunTableInfo, JobRunTablesRepository>(
    syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository,
), JobRunTablesRepository {
    /**
     * Relies on suspendServiceCall running the block with the chosen repository as receiver, so
     * this names that repository; if it named the provider, the call would recurse.
     */
    override suspend fun createJobRunTable(
        tableReference: JobRunTableReference,
        schema: LogicalTableSchema,
        tableCreationConfig: TableCreationConfig,
    ): JobRunTableInfo = suspendServiceCall { this.createJobRunTable(tableReference, schema, tableCreationConfig) }

    /**
     * The FetchId comes straight from the selected repository; nothing here caches or checks it.
     */
    override suspend fun getFetchId(userTableId: UserTableId): FetchId = suspendServiceCall { this.getFetchId(userTableId) }

    /**
     * A null result from the chosen repository passes through, so callers must handle a missing
     * table.
     */
    override suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo? = suspendServiceCall { this.getJobRunTable(tableReference) }

    /**
     * nodeIdList holds plain strings, not NodeId values, and is passed through as given, even when
     * empty.
     */
    override suspend fun getUserTableIds(
        jobRunId: JobRunId,
        nodeIdList: List<String>,
    ): List<UserTableId> = suspendServiceCall { this.getUserTableIds(jobRunId, nodeIdList) }

    /**
     * The return type is not declared and is inferred from the delegated call.
     */
    override suspend fun onDestinationFileStored(
        jobRunId: JobRunId,
        nodeId: NodeId,
        file: Path,
    ) = suspendServiceCall { this.onDestinationFileStored(jobRunId, nodeId, file) }

    /**
     * The string the selected repository returns for this path is returned unchanged.
     */
    override suspend fun checkFilePath(
        jobRunId: JobRunId,
        nodeId: NodeId,
        path: String,
    ): String = suspendServiceCall { this.checkFilePath(jobRunId, nodeId, path) }
}
