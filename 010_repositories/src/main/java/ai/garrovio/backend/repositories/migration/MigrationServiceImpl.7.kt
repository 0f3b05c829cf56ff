package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MigrationServiceImpl(
    private val flowJobsRepositoryClient: FlowJobsRepository,
    private val jobRunsRepositoryFS: JobRunsRepositoryFS,
    private val jobRunsRepositoryClient: JobRunsRepository,
    private val jobRunTablesRepositoryFS: JobRunTablesRepositoryFS,
    private val jobRunTablesRepositoryClient: JobRunTablesRepository,
    private val clientCoroutine: CoroutineScope,
) : MigrationService {
    // Copies a local flow job and its job runs (states, logs, SQL, destinations and tables) to the remote side.
    private suspend fun migrateFlowJob(
        remoteFlowId: FlowId,
        localFlowJob: FlowJobInfo,
        localJobRuns: List<JobRunInfo>,
        localToRemoteFlowVersionMap: Map<FlowVersionId, FlowVersionId>
    ) {
        val result = flowJobsRepositoryClient.create(
            flowId = remoteFlowId,
            name = localFlowJob.name,
            jobSchedule = localFlowJob.jobSchedule
        )
        log(FlowJobInfo::class, localFlowJob.id, result)
        val newJobRuns = localJobRuns.map { jobRunInfo ->
            val newFlowVersionId = localToRemoteFlowVersionMap[jobRunInfo.flowVersionId]
                ?: throw IllegalArgumentException("There is no remote flow flow version for local flow version id ${jobRunInfo.flowVersionId} in jobRun ${jobRunInfo.id.id}")
            jobRunInfo.copy(
                flowJobId = result,
                flowVersionId = newFlowVersionId
            )
        }
        val jobRunsMap = jobRunsRepositoryClient.createItems(newJobRuns)

        for (entry in jobRunsMap) {
            val localJobRunId = entry.key
            val remoteJobRunId = entry.value
            val newJobRunStates = jobRunsRepositoryFS.loadJobRunStates(localJobRunId)
            jobRunsRepositoryClient.newStates(remoteJobRunId, newJobRunStates)

            jobRunsRepositoryFS.getLogList(localJobRunId)?.chunked(10)?.forEach { items ->
                jobRunsRepositoryClient.appendJobRunLogItems(remoteJobRunId, items)
            }

            jobRunsRepositoryFS.getSqlList(localJobRunId)?.chunked(10)?.forEach { sqlList ->
                jobRunsRepositoryClient.appendJobRunSqlList(remoteJobRunId, sqlList)
            }

            jobRunsRepositoryFS.getJobRunDataDestination(localJobRunId)?.let { destinations ->
                jobRunsRepositoryClient.insertJobRunDataDestination(remoteJobRunId, destinations)
            }

            val jobRunTables = jobRunTablesRepositoryFS.getJobRunTables(localJobRunId)
            jobRunTables.forEach { jobRunTable ->
                // Remote tables are created in the background on the client scope.
                clientCoroutine.launch {
                    val newJobRunId = JobRunTableReference(remoteJobRunId, jobRunTable.nodeId)
                    val config = TableCreationConfig(
                        schemaName = jobRunTable.dbUnitPath.schema,
                        parentName = jobRunTable.dbUnitPath.catalog,
                        name = jobRunTable.dbUnitPath.name,
                        dropViewIfExist = jobRunTable.dbUnitPath.type == TableType.VIEW,
                        connectorId = jobRunTable.connectorId
                    )

                    val result = jobRunTablesRepositoryClient.createJobRunTable(
                        jobRunId = newJobRunId,
                        schema = jobRunTable.schema,
                        config = config
                    )
                    log(JobRunTableInfo::class, jobRunTable.fetchId, result)
                }
            }

            log(JobRunInfo::class, localJobRunId, remoteJobRunId)
        }
    }
}
