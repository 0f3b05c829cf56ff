/*
 * Stores job runs in SQL tables through Exposed, extending RepositorySqlWithPermissions and
 * customising it with fill, withPermissions and the id conversion. A state change updates the run
 * row's state and timestamp and appends a row to the state history. finishJobsWithError reuses
 * that path for every in-progress run of one user, then adds a fixed log line per run.
 * getJobRunDescriptor turns a run, its flow, raw state text, update time and two arrays shaped
 * like the subquery fields into an API descriptor. getNotInConfusedStatuses builds a filter that
 * hides runs whose in-progress state has gone stale past the abandonment limit.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.db.postgresql.types.asArrayField
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.LocalDateTime
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.ExpressionWithColumnType
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.not
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

/** A job run still shown as running without news for this long is taken for abandoned. */
internal val defaultAbandonedTimeLimit = 10.minutes

/**
 * The job runs kept in the database, with their current state (and its history), logs and data
 * destinations in tables of their own.
 */
class JobRunsRepositorySQL(db: Database, serializer: Json) :
    RepositorySqlWithPermissions<JobRunId, JobRunInfo, JobRunsTable>(db, JobRunsTable, serializer, JobRunInfo.serializer()) {

    /**
     * Names of each JobRunState for which isInProgress holds, in the form kept in the state
     * column. The list is computed once per repository instance and shared by the stale filter and
     * finishJobsWithError.
     */
    private val inProgressStates = JobRunState.entries.filter { it.isInProgress() }.map { it.name }

    /** The data destinations of the job run of the row, as JSON texts. */
    val dataDestinationsField: ExpressionWithColumnType<Array<String>> =
        JobRunDestinationNodeResultsTable
            .select(JobRunDestinationNodeResultsTable.json)
            .where { JobRunDestinationNodeResultsTable.jobRunId eq JobRunsTable.id }
            .asArrayField("data_destinations")

    /** The id of one SQL log line of the job run of the row, if it has some. */
    val jobRunsSqlLogsField: ExpressionWithColumnType<Array<Int>> =
        JobRunSqlLogsTable
            .select(JobRunSqlLogsTable.id)
            .where { JobRunSqlLogsTable.jobRunId eq JobRunsTable.id }
            .limit(1)
            .asArrayField("sql_logs")

    /** Leaves out the job runs still shown as running that have given no news for [defaultAbandonedTimeLimit]. */
    fun getNotInConfusedStatuses(): Op<Boolean> {
        // Cutoff instant: with the 10-minute limit, a check at 12:10 UTC gives 12:00, so an
        // in-progress run last updated at 11:59, or never updated, counts as abandoned.
        val abandonedBefore = Time.utcNow().minus(defaultAbandonedTimeLimit.toJavaDuration())
        // Negates the abandoned condition, so runs not in progress always pass. In-progress runs
        // pass only while updateAt is set and not older than the cutoff; a run updated exactly at
        // the cutoff passes because less is strict.
        return not(
            (JobRunsTable.state inList inProgressStates) and
                (JobRunsTable.updateAt.isNull() or (JobRunsTable.updateAt less abandonedBefore))
        )
    }

    /**
     * A null state maps to NotFound. hasSqlList is true when sqlLogs has any element, so a
     * one-element probe array is enough. resultDate is set only for finished states, using
     * updateAt. Destinations for which safeDecode gives null are dropped from the array.
     */
    fun getJobRunDescriptor(
        jobRunInfo: JobRunInfo,
        flowInfo: FlowInfo,
        state: String?,
        updateAt: LocalDateTime?,
        dataDestinations: Array<String>,
        sqlLogs: Array<Int>,
    ): JobRunDescriptor {
        // valueOf throws IllegalArgumentException for a name that is not a JobRunState constant,
        // so unknown stored text fails here instead of mapping to NotFound.
        val jobRunState = state?.let { JobRunState.valueOf(it) } ?: JobRunState.NotFound
        return JobRunDescriptor(
            id = jobRunInfo.id,
            name = jobRunInfo.name,
            flowId = flowInfo.flowId,
            flowName = flowInfo.name,
            flowVersionId = jobRunInfo.flowVersionId,
            flowJobId = jobRunInfo.flowJobId,
            state = jobRunState,
            hasSqlList = sqlLogs.isNotEmpty(),
            createdAt = jobRunInfo.createdAt.format(),
            resultDate = if (jobRunState.isFinished) updateAt?.format() else null,
            creator = jobRunInfo.creator,
            dataDestinations = dataDestinations
                .mapNotNull { it.safeDecode(serializer, DestinationNodeResult.serializer()) }
                .toTypedArray(),
            permissions = jobRunInfo.permissions,
            apiPayload = jobRunInfo.apiPayload,
        )
    }

    /**
     * Returns the runs of one flow job that pass areIntersect between their readingPermissions and
     * the given principals; the rows' JSON column is decoded with safeDecode using this
     * repository's serializer.
     */
    fun getJobRunInfosByFlowJob(flowJobId: FlowJobId, principals: Set<String>): List<JobRunInfo> =
        readOnlyTransaction(db) {
            table.select(table.json)
                .where { (table.flowJobId eq flowJobId.id) and (table.readingPermissions areIntersect principals) }
                .map { it[table.json] }
                .safeDecode(serializer, kSerializer)
        }

    /** Records [state] as the current state of the job run, and in its history. */
    fun newState(jobRunId: JobRunId, state: JobRunState) {
        // The row update and the history insert run in one transaction, so an exception in either
        // rolls back both.
        transaction(db) {
            val now = Time.utcNow()
            // Matches zero rows if the id does not exist; the history row below is still inserted
            // in that case.
            table.update({ table.id eq jobRunId.id }) {
                it[table.state] = state.name
                it[table.updateAt] = now
            }
            // Appends one history row per call, so repeated calls with the same state create
            // repeated history entries.
            JobRunStatesTable.insert {
                it[JobRunStatesTable.jobRunId] = jobRunId.id
                it[JobRunStatesTable.state] = state.name
            }
        }
    }

    /** Finishes with an error the job runs of the user [userId] still shown as running: their executor is gone. */
    fun finishJobsWithError(userId: String) {
        // Select, state changes and log inserts share this transaction; newState's own transaction
        // call runs inside it.
        transaction(db) {
            val running = table.select(table.id)
                .where { (table.userId eq userId) and (table.state inList inProgressStates) }
                .map { it[table.id].value }
            // Returns early when the user has no in-progress runs, so nothing is logged or
            // written.
            if (running.isEmpty()) return@transaction
            logger.warn { "Finish job runs $running of UserId(id=$userId) with an error" }
            // Each run is marked FinishedError through newState, which gives it a fresh updateAt
            // and a history row. For example, three running runs yield three updates and three
            // history rows.
            running.forEach { newState(JobRunId(it), JobRunState.FinishedError) }
            // Then adds one log row per run with a fixed text, in the order of running.
            JobRunLogsTable.batchInsert(running) { id ->
                this[JobRunLogsTable.jobRunId] = id
                this[JobRunLogsTable.value] = "Executor was not alive"
            }
        }
    }

    override fun JobRunId.toInteger(): Int = id

    /**
     * Returns a copy with the permissions replaced and leaves the passed item unchanged.
     */
    override fun withPermissions(item: JobRunInfo, permissions: Permissions): JobRunInfo =
        item.copy(permissions = permissions)

    /**
     * The base fill runs first, then the run-specific columns are written. The owner goes into the
     * userId column, which finishJobsWithError filters on.
     */
    override fun fill(stmt: UpdateBuilder<*>, item: JobRunInfo) {
        super.fill(stmt, item)
        stmt[table.flowJobId] = item.flowJobId.id
        stmt[table.flowVersionId] = item.flowVersionId.id
        stmt[table.startAt] = item.startAt
        stmt[table.userId] = item.owner
    }

    private companion object {
        /**
         * Logger used by finishJobsWithError to warn before it force-finishes runs.
         */
        val logger = KotlinLogging.logger {}
    }
}
