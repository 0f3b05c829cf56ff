/*
 * Builds FlowJobDescriptor values by reading each flow job with its latest job run and its flow in
 * one read-only SQL query. All three public lookups delegate to the private getFlowJobDescriptions
 * and differ only in the extra filter and row limit they pass. Each result row has its JSON
 * columns decoded, JobRunsRepositorySQL turns the job run part into a descriptor, and the pieces
 * are merged. A row that fails to decode or assemble is logged and dropped, and the rest of the
 * query still returns.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowsTable
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.flowjob.sql.FlowJobsTable
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.eqSubQuery
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.select

/**
 * jobRunRepository supplies the job run status filter, two extra selected fields and descriptor
 * assembly, so this query and that repository must stay in step on those fields.
 */
public class FlowJobDescriptionRepositorySQL(
    private val db: Database,
    private val serializer: Json,
    private val jobRunRepository: JobRunsRepositorySQL,
) {
    private companion object {
        private val logger = KotlinLogging.logger { }
    }

    /**
     * Picks the flow job for the flow whose latest job run has the highest id. Returns a failure
     * Result, not null, when no row matches or the single fetched row fails to decode.
     */
    public fun getFlowJobDescriptionOrNull(
        flowId: FlowId,
        principals: Set<String>,
    ): Result<FlowJobDescriptor> {
        val flowJobDescriptions = getFlowJobDescriptions(
            principals = principals,
            limit = 1,
            where = FlowJobsTable.flowId eq flowId.id
        )
        return if (flowJobDescriptions.isEmpty()) {
            Result.failure(IllegalStateException("No FlowJob description found for flow id: ${flowId.display()}"))
        } else {
            Result.success(flowJobDescriptions.first())
        }
    }

    /**
     * Fails when the flow job is missing, is not readable by the principals, has no qualifying job
     * run or active flow, or its row can't be decoded.
     */
    public fun getFlowJobDescription(
        flowJobId: FlowJobId,
        principals: Set<String>,
    ): Result<FlowJobDescriptor> {
        val flowJobDescriptions = getFlowJobDescriptions(
            principals = principals,
            limit = 1,
            where = FlowJobsTable.id eq flowJobId.id
        )
        return if (flowJobDescriptions.isEmpty()) {
            Result.failure(IllegalStateException("No FlowJob description found for flow job id: ${flowJobId.display()}"))
        } else {
            Result.success(flowJobDescriptions.first())
        }
    }

    /**
     * The list is always wrapped in success, and an empty list means nothing readable matched.
     * This method does no catching of its own, so only rows that fail to decode are filtered out.
     */
    public fun getFlowJobDescriptions(
        principals: Set<String>,
    ): Result<List<FlowJobDescriptor>> {
        return Result.success(
            getFlowJobDescriptions(
                principals = principals,
                limit = null,
                where = null
            )
        )
    }

    /**
     * The limit is applied in SQL before decoding. With limit 1, a row that fails to decode leaves
     * an empty list rather than falling back to the next row.
     */
    private fun getFlowJobDescriptions(
        principals: Set<String>,
        limit: Int?,
        where: Op<Boolean>?,
    ): List<FlowJobDescriptor> {
        val flowJobDescriptions: List<FlowJobDescriptor> = readOnlyTransaction(db) {
            // Making sure we pick the latest JobRun
            val maxIdSubQuery = JobRunsTable
                .select(JobRunsTable.id.max())
                .where {
                    (JobRunsTable.flowJobId eq FlowJobsTable.id)
                        .and(jobRunRepository.getNotInConfusedStatuses())
                }
            // A correlated subquery picks, for each flow job, only the run whose id is the highest
            // among its runs that pass the status filter. As an inner join, it drops flow jobs
            // with no such run. Example: runs 7, 9 and 12, with 12 filtered out, give run 9.
            val joinWithJobRuns = FlowJobsTable
                .join(
                    otherTable = JobRunsTable,
                    joinType = JoinType.INNER,
                    additionalConstraint = {
                        JobRunsTable.id eqSubQuery maxIdSubQuery
                    }
                )
            // Drops flow jobs whose flow is missing or inactive. The query then requires
            // principals to pass areIntersect on the readingPermissions of all three tables. It
            // adds the caller's filter only when that filter is non-null and sorts by job run id,
            // descending, before the optional limit.
            joinWithJobRuns
                .join(
                    otherTable = FlowsTable,
                    joinType = JoinType.INNER,
                    additionalConstraint = {
                        (FlowsTable.flowId eq FlowJobsTable.flowId)
                            .and(FlowsTable.isActive)
                    }
                )
                .select(
                    FlowJobsTable.json,
                    FlowsTable.json,
                    JobRunsTable.json,
                    JobRunsTable.state,
                    JobRunsTable.updateAt,
                    jobRunRepository.dataDestinationsField,
                    jobRunRepository.jobRunsSqlLogsField,
                )
                .where {
                    ((FlowJobsTable.readingPermissions areIntersect principals)
                        .and(JobRunsTable.readingPermissions areIntersect principals)
                        .and(FlowsTable.readingPermissions areIntersect principals)
                        )
                }
                .let { query -> where?.let { condition -> query.andWhere { condition } } ?: query }
                .orderBy(JobRunsTable.id, SortOrder.DESC)
                .let { query -> limit?.let { count -> query.limit(count) } ?: query }
                .mapNotNull { result ->
                    try {
                        // A null from safeDecode becomes an IllegalArgumentException, which the
                        // catch below turns into a skipped row.
                        val flowJobInfo = requireNotNull(
                            result[FlowJobsTable.json].safeDecode(
                                serializer,
                                FlowJobInfo.serializer()
                            )
                        ) { "FlowJobInfo can't be deserialized" }

                        // flowInfo is checked in the call below, and requireNotNull's contract
                        // then smart-casts it so that flowInfo.name is readable afterwards.
                        val flowInfo = result[FlowsTable.json].safeDecode(
                            serializer,
                            FlowInfo.serializer()
                        )

                        val jobRunInfo = requireNotNull(
                            result[JobRunsTable.json].safeDecode(
                                serializer,
                                JobRunInfo.serializer()
                            )
                        ) { "JobRunInfo can't be deserialized" }

                        // State, update time, data destinations and SQL logs come from separate
                        // columns, not from the decoded JobRunInfo.
                        val jobRunDescriptor = jobRunRepository.getJobRunDescriptor(
                            jobRunInfo = jobRunInfo,
                            flowInfo = requireNotNull(flowInfo) { "FlowInfo can't be deserialized" },
                            state = result[JobRunsTable.state],
                            updateAt = result[JobRunsTable.updateAt],
                            dataDestinations = result[jobRunRepository.dataDestinationsField],
                            sqlLogs = result[jobRunRepository.jobRunsSqlLogsField],
                        )

                        FlowJobDescriptor(
                            id = flowJobInfo.id,
                            flowId = flowJobInfo.flowId,
                            flowJobName = flowJobInfo.name,
                            flowName = flowInfo.name,
                            creationDate = flowJobInfo.createdAt.format(),
                            isDeleted = flowJobInfo.isDeleted,
                            cronSchedule = flowJobInfo.jobSchedule?.cronString,
                            lastJobRunDescriptor = jobRunDescriptor,
                            apiKey = flowJobInfo.apiKey,
                            permissions = flowJobInfo.permissions,
                        )
                    } catch (e: Exception) {
                        // Any Exception from decoding or assembly drops only this row.
                        logger.error(e) { "Exception while deserialization, skip" }
                        null
                    }
                }
        }
        return flowJobDescriptions
    }
}
