/*
 * Stores report descriptors as serialized JSON rows that are filtered by reading permissions and
 * an active flag. A report is created for a flow by copying the permissions of that flow's latest
 * version, and fill adds the flow reference to each written row. Looking a report up by flow takes
 * the newest row by id and then checks reading permission on the result. Deactivating a flow's
 * reports hides them from getAll but not from getByFlowOrNull, which ignores the active flag.
 */
package ai.garrovio.backend.repositories.reports.sql

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.backend.repositories.flow.FlowsRepositorySQL
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class ReportsRepositorySQL(
    db: Database,
    serializer: Json,
    private val flowRepository: FlowsRepositorySQL,
) : RepositorySqlWithPermissions<ReportId, ReportDescriptor, ReportsTable>(
    db,
    ReportsTable,
    serializer,
    ReportDescriptor.serializer()
) {

    /**
     * A row is returned only if its reading permissions share at least one principal with the
     * caller and it is still active; rows with a null JSON value are dropped before decoding.
     */
    override fun getAll(principals: Set<String>): List<ReportDescriptor> = readOnlyTransaction(db) {
        table
            .select(table.json)
            .where { (table.readingPermissions.areIntersect(principals)) and (table.isActive) }
            .mapNotNull { it[table.json] }
            .safeDecode(serializer, kSerializer)
    }

    // Latest report of the flow, checked against the reading permissions
    fun getByFlowOrNull(
        flowId: FlowId,
        principals: Set<String>
    ): Result<ReportDescriptor?> =
        readOnlyTransaction(db) {
            // The highest id counts as the latest report, and inactive rows are not excluded here;
            // with no matching row, the result holds null before the permission check.
            table
                .selectAll()
                .where { table.flowId eq flowId.id }
                .orderBy(table.id, SortOrder.DESC)
                .limit(1)
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
                .firstOrNull()
        }.withReadingPermission(principals)

    /**
     * One timestamp is computed up front, so createdAt and updatedAt are equal; the report
     * inherits the permissions of the flow's last version, and creation runs only inside the map
     * on that lookup's result.
     */
    fun create(flowId: FlowId, userId: String, principals: Set<String>) = Time.utcNow().format().let { now ->
        flowRepository.getLastVersion(flowId, principals).map {
            create(userId) { id ->
                ReportDescriptor(
                    id = ReportId(id),
                    flowId = flowId,
                    createdAt = now,
                    updatedAt = now,
                    permissions = it.permissions,
                )
            }
        }
    }

    fun createItems(
        items: List<ReportDescriptor>,
        userId: String
    ): Map<ReportId, ReportId> = transaction(db) {
        // All inserts share one transaction, and the result maps each incoming id to its newly
        // assigned id; if two items share an incoming id, only the last mapping survives.
        items.associate { it.id to create(userId) { id -> it.withId(id) }.id }
    }

    protected override fun ReportId.toInteger(): Int = id

    override fun fill(stmt: UpdateBuilder<*>, item: ReportDescriptor) {
        super.fill(stmt, item)
        // Runs after the base columns are filled, so the flow reference is written alongside them.
        stmt[table.flowId] = item.flowId.id
    }

    /**
     * Every permission change also refreshes updatedAt.
     */
    override fun withPermissions(item: ReportDescriptor, permissions: Permissions): ReportDescriptor =
        item.copy(updatedAt = Time.utcNow().format(), permissions = permissions)

    fun makeInactiveByFlow(flowId: FlowId) {
        transaction(db) {
            // Clears the flag on every report of the flow in a single update, whatever its
            // permissions.
            ReportsTable.update({ ReportsTable.flowId eq flowId.id }) {
                it[ReportsTable.isActive] = false
            }
        }
    }

}
