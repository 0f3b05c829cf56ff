/*
 * Keeps flow jobs in FlowJobsTable as serialized FlowJobInfo, building on
 * RepositorySqlWithPermissions for create, updateBy, deleteByParent and the db, table and
 * serializer fields. Lookups and creation tied to a flow first go through FlowsRepositorySQL, so
 * the caller's principals must pass that flow's check before the job table is read or written.
 * Schedule and API key changes are copy-and-update calls through updateBy with the same
 * principals. The fill override adds the flow id and cron columns, which back the per-flow queries
 * here.
 */
package ai.garrovio.backend.repositories.flowjob.sql

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.flatten
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.backend.repositories.flow.FlowsRepositorySQL
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.flowjob.JobSchedule
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

class FlowJobsRepositorySQL(
    db: Database,
    serializer: Json,
    private val flowsRepositorySQL: FlowsRepositorySQL
) : RepositorySqlWithPermissions<FlowJobId, FlowJobInfo, FlowJobsTable>(
    db = db,
    table = FlowJobsTable,
    serializer = serializer,
    kSerializer = FlowJobInfo.serializer()
) {

    /**
     * Returns the job with the highest id for the flow, or null when the flow has none; the inner
     * Result from the job's own permission check is merged with the flow check's Result by
     * flatten.
     */
    fun getByFlowOrNull(flowId: FlowId, principals: Set<String>): Result<FlowJobInfo?> =
        flowsRepositorySQL.withReadPermissionCheck(flowId, principals) { flowInfo ->
            readOnlyTransaction(db) {
                // Sorting by id descending with limit 1 picks the newest row when a flow has
                // several jobs.
                table
                    .selectAll()
                    .where { table.flowId eq flowInfo.flowId.id }
                    .orderBy(table.id, SortOrder.DESC)
                    .limit(1)
                    .mapNotNull { it[table.json] }
                    .safeDecode(serializer, kSerializer)
                    .firstOrNull()
            }.withReadingPermission(principals)
        }.flatten()

    /**
     * Creation only runs once getLastVersion succeeds for this flow and principals; a failure
     * there is returned as is and no row is written.
     */
    fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule?,
        permissions: Permissions?,
        principals: Set<String>,
        userId: String,
    ): Result<FlowJobId> = flowsRepositorySQL.getLastVersion(flowId, principals).map {
        create(userId) {
            FlowJobInfo(
                id = FlowJobId(it),
                flowId = flowId,
                name = name,
                createdAt = Time.utcNow(),
                isDeleted = false,
                jobSchedule = jobSchedule,
                permissions = permissions
            )
        }.id
    }

    fun getOrCreate(
        flowId: FlowId,
        name: String,
        permissions: Permissions?,
        principals: Set<String>,
        userId: String,
    ): Result<FlowJobId> = getByFlowOrNull(flowId, principals).map {
        // An existing job's id is returned unchanged; only when none is found is a new job
        // created, always without a schedule.
        it?.id?.let { id -> Result.success(id) } ?: create(flowId, name, null, permissions, principals, userId)
    }.flatten()

    fun setSchedule(flowJobId: FlowJobId, jobSchedule: JobSchedule?, principals: Set<String>): Result<FlowJobInfo> =
        updateBy(flowJobId, principals) {
            it.copy(jobSchedule = jobSchedule)
        }

    fun generateApiKey(flowJobId: FlowJobId, principals: Set<String>): Result<FlowJobInfo> {
        var apiKey = idGenerator.generateRandomBase64()
        var attempts = 5

        // Regenerate the key until no other flow job uses it, at most 5 checks
        readOnlyTransaction(db) {
            // Worked count: a free key on the first check breaks with attempts at 4; if all five
            // checks collide, the sixth test sees 0, fails, and leaves attempts at -1.
            while (attempts-- > 0) {
                if (FlowJobsTable.selectAll().where { table.apiKey.eq(apiKey) }.empty()) {
                    break
                }
                apiKey = idGenerator.generateRandomBase64()
            }
        }

        // attempts only drops below zero when every check found a collision
        if (attempts < 0) {
            return Result.failure(IllegalStateException("Could not generate unique API key"))
        }

        // The key was checked in a separate read-only transaction; the write happens here through
        // the permission-checked update.
        return updateBy(flowJobId, principals) {
            it.copy(apiKey = apiKey)
        }
    }

    fun resetApiKey(flowJobId: FlowJobId, principals: Set<String>): Result<FlowJobInfo> =
        updateBy(flowJobId, principals) {
            it.copy(apiKey = null)
        }

    /**
     * Deletes rows whose flowId column equals the given flow's integer id, handing each to
     * forEachAction as deleteByParent defines.
     */
    fun deleteByFlow(flowId: Int, forEachAction: (Int) -> Unit) =
        deleteByParent(table.flowId, flowId, forEachAction)

    override fun FlowJobId.toInteger(): Int = id

    override fun fill(stmt: UpdateBuilder<*>, item: FlowJobInfo) {
        super.fill(stmt, item)
        // These columns are set next to what the base fill writes so that rows can be filtered by
        // flow and cron; a job without a schedule stores a null cron string.
        stmt[table.flowId] = item.flowId.id
        stmt[table.cronString] = item.jobSchedule?.cronString
    }

    override fun withPermissions(item: FlowJobInfo, permissions: Permissions): FlowJobInfo =
        item.copy(permissions = permissions)

    /**
     * Looks up a job by key without taking principals; returns null when no row matches or nothing
     * decodes.
     */
    fun getByApiKey(apiKey: String): FlowJobInfo? =
        readOnlyTransaction(db) {
            table.select(table.json)
                .where { table.apiKey.eq(apiKey) }
                .limit(1)
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
                .firstOrNull()
        }

}
