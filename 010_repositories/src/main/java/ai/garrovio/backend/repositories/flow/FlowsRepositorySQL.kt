/*
 * Stores every version of a flow as its own row holding the serialized FlowInfo, and one row per
 * flow is marked active. Edits never rewrite content in place. Instead they switch off the active
 * row and insert a new version whose previousFlowVersionId points at the version it was built
 * from. Reads of a flow's latest version go through a small short-lived cache, and the write paths
 * for an existing flow drop that cache entry before touching rows. Permission-aware reads
 * intersect the stored reading permissions with the caller's principals, while writes load the
 * latest version and check writing permission on it first.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.flowjob.sql.FlowJobsTable
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.cloud.services.auth.ExternalAuthUserManager
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.serializer.format
import ai.garrovio.tools.tools.CacheLogger
import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.mergePermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.github.reactivecircus.cache4k.Cache
import java.util.ConcurrentModificationException
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.annotations.TestOnly
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update
import kotlinx.serialization.json.Json

class FlowsRepositorySQL(
    db: Database,
    serializer: Json,
    private val elementFactory: ElementFactory,
    private val externalAuthUserManager: ExternalAuthUserManager
) : RepositorySqlWithPermissions<FlowVersionId, FlowInfo, FlowsTable>(
    db = db, table = FlowsTable, serializer = serializer, kSerializer = FlowInfo.serializer()
), FlowsImporter {
    /**
     * Expiry counts from the moment an entry is put, not from its last read.
     */
    private val flowVersionCacheAlive = 1.minutes

    /**
     * Holds the latest version for at most 16 flows. Only non-null results are stored, so a flow
     * that does not exist is looked up in the database on every call.
     */
    private val shortTermLastFlowVersionCache = Cache.Builder<FlowId, FlowInfo>()
        .maximumCacheSize(16)
        .expireAfterWrite(flowVersionCacheAlive)
        .build()

    fun getLastVersionOrNull(flowId: FlowId): FlowInfo? {
        // Prefers the active row. If the flow has none, for example after delete, it takes the row
        // with the highest id, which is the newest version whether deleted or not.
        val loadFlow = {
            readOnlyTransaction(db) {
                table.select(table.json)
                    .where { (table.flowId eq flowId.id) and table.isActive }
                    .limit(1)
                    .mapNotNull { it[table.json] }
                    .safeDecode(serializer, kSerializer).firstOrNull() ?:
                    run {
                        logger.info { "Not found active flow: ${flowId.display()}, try to search in deleted" }
                        table.select(table.json)
                            .where { (table.flowId eq flowId.id) }
                            .orderBy(table.id, SortOrder.DESC)
                            .limit(1)
                            .mapNotNull { it[table.json] }
                            .safeDecode(serializer, kSerializer).firstOrNull()
                    }
            }
        }

        // A cache hit skips the database, and a miss loads and stores the result. The debug line
        // is logged on both paths.
        return try {
            val cached = shortTermLastFlowVersionCache.get(flowId)
                ?: loadFlow()?.also { shortTermLastFlowVersionCache.put(flowId, it) }
            CacheLogger.logger.debug { "Get from cache: $flowId" }
            cached
        } catch (e: ConcurrentModificationException) {
            // Concurrent cache access: load directly, caching is best effort
            val flow = loadFlow()
            // The put is wrapped on its own so that a second cache failure is only logged and the
            // flow that was already loaded is still returned.
            try {
                if (flow != null) {
                    shortTermLastFlowVersionCache.put(flowId, flow)
                }
            } catch (putError: Throwable) {
                CacheLogger.logger.error(putError) { "Catch: Cache put failed" }
            }
            flow
        }
    }

    /**
     * No permission check here. Throws IllegalArgumentException only when the flow has neither an
     * active nor a deleted row.
     */
    fun getLastVersion(flowId: FlowId): FlowInfo =
        requireNotNull(getLastVersionOrNull(flowId)) { "flow $flowId wasn't found" }

    /**
     * Returns the active version of every flow with no permission filter. Op.TRUE adds nothing, so
     * the condition is just isActive.
     */
    fun getAllVersions(): List<FlowInfo> = readOnlyTransaction(db) {
        table.select(table.json)
            .where {
                Op.TRUE and table.isActive
            }
            .mapNotNull { it[table.json] }
            .safeDecode(serializer, kSerializer)
    }

    /**
     * Keeps only active flows whose stored reading permissions share at least one entry with
     * principals.
     */
    fun getAllVersions(principals: Set<String>): List<FlowInfo> = readOnlyTransaction(db) {
        table.select(table.json)
            .where { table.readingPermissions.areIntersect(principals) and table.isActive }
            .mapNotNull { it[table.json] }
            .safeDecode(serializer, kSerializer)
    }

    /**
     * There is no isActive filter, so superseded and deleted versions of the flow are listed too,
     * in whatever order the database returns them.
     */
    fun getFlowVersionDescriptors(flowId: FlowId, principals: Set<String>): List<FlowVersionDescriptor> =
        readOnlyTransaction(db) {
            table.select(table.json)
                .where { table.readingPermissions.areIntersect(principals) and (table.flowId eq flowId.id) }
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
                .map { flowInfo ->
                    flowInfo.flowVersionDescriptor()
                }
        }

    /**
     * Active flows visible to principals are LEFT joined to flow jobs that are visible to the same
     * principals. A flow without a matching job still appears with a null job id, and a flow with
     * several matching jobs appears once per job. count limits joined rows after ordering by id
     * descending, before the final sort by updatedAt.
     */
    suspend fun getDataFlows(principals: Set<String>, count: Int? = null): List<FlowDescriptor> {
        // Lives for one call only, so flows sharing an owner cause a single external lookup for
        // that owner.
        val userCache = Cache.Builder<String, User>().build()
        return readOnlyTransaction(db) {
            FlowsTable.join(
                otherTable = FlowJobsTable,
                joinType = JoinType.LEFT,
                additionalConstraint = {
                    (FlowJobsTable.flowId eq FlowsTable.id)
                        .and(FlowJobsTable.readingPermissions.areIntersect(principals))
                },
            ).select(FlowsTable.json, FlowJobsTable.id)
                .where { FlowsTable.readingPermissions.areIntersect(principals) and FlowsTable.isActive }
                .orderBy(FlowsTable.id, SortOrder.DESC)
                .let { if (count != null) it.limit(count) else it }
                .map {
                    // The decoded flow can be null. Such rows are dropped below instead of failing
                    // the whole list.
                    it[FlowsTable.json].safeDecode(serializer, kSerializer) to
                        it.getOrNull(FlowJobsTable.id)?.let { FlowJobId(it.value) }
                }
        }.mapNotNull {
            val flow = it.first ?: return@mapNotNull null
            // Descriptors are built after the read transaction has closed, so the external owner
            // lookups do not hold it open.
            toFlowDescriptor(flow, userCache, it.second)
        }.sortedByDescending { it.updatedAt }
    }

    private suspend fun toFlowDescriptor(
        flow: FlowInfo,
        userCache: Cache<String, User>,
        flowJobId: FlowJobId?
    ): FlowDescriptor {
        // GitHub export also needs GitHub to be configured. For example, a graph with only
        // external connections and no GitHub config gives file export true and GitHub export
        // false.
        val canBeExportDbtToFile = flow.graph.allConnectionsAreExternal()
        return FlowDescriptor(
            flowId = flow.flowId,
            name = flow.name,
            description = flow.description,
            createdAt = flow.createdAt.format(),
            updatedAt = flow.updatedAt.format(),
            canBeExportDbtToFile = canBeExportDbtToFile,
            canBeExportDbtToGitHub = canBeExportDbtToFile && GarrovioConfig.github.isConfigured,
            owner = userCache.get(flow.owner) ?: run {
                // On a miss the owner is fetched from the external auth service. An unknown owner
                // or a failed lookup falls back to User.empty and is not cached, so the next flow
                // with that owner retries it.
                val user = externalAuthUserManager.getUser(flow.owner).getOrNull()?.toUser()
                    ?.also { userCache.put(flow.owner, it) }
                user
            } ?: User.empty,
            membersCount = flow.permissions?.countMembers,
            flowJobId = flowJobId
        )
    }

    /**
     * Imports a set of versions as one new flow in a single transaction. One FlowId is shared by
     * all items, and each item gets a fresh version id, while previousFlowVersionId is copied
     * unchanged. The map goes from each old version id to its new one; if two items share an old
     * id, only the last mapping is kept.
     */
    fun createItems(items: Collection<FlowInfo>, userId: String): FlowMap = transaction(db) {
        val newKeyId = FlowId(nextId())
        val verIdMap = items.associate { dataFlow ->
            dataFlow.flowVersionId to create(userId) {
                dataFlow.copy(
                    flowId = newKeyId,
                    flowVersionId = FlowVersionId(it)
                )
            }.flowVersionId
        }
        FlowMap(newKeyId, verIdMap)
    }

    /**
     * Permissions change by writing a new version with the merged permissions, so the change
     * appears in version history with versionCreatedBy set to "updateFlowPermissions".
     */
    fun updateFlowPermissions(
        flowId: FlowId, permissionsDelta: PermissionsDelta, principals: Set<String>
    ): Result<FlowInfo> = updateWithWritingPermission(flowId, null, principals, "updateFlowPermissions") {
        withPermissions(it, it.mergePermissions(permissionsDelta))
    }

    /**
     * The reading check runs on the version from getLastVersionOrNull, which can be a deleted
     * version when no active row exists.
     */
    fun getLastVersionOrNull(flowId: FlowId, principals: Set<String>): Result<FlowInfo?> =
        getLastVersionOrNull(flowId).withReadingPermission(principals)

    /**
     * require runs inside Result.map, which does not catch exceptions. A missing flow therefore
     * throws IllegalArgumentException from this call instead of returning a failure.
     */
    fun getLastVersion(flowId: FlowId, principals: Set<String>): Result<FlowInfo> = getLastVersionOrNull(flowId, principals).map {
        require(it != null) { "flow ${flowId.id} wasn't found" }
        it
    }

    /**
     * Bypasses the cache and reads the newest row by id, active or not. first() throws
     * NoSuchElementException when nothing is found. action runs only after the reading check
     * passes, and any exception it throws propagates.
     */
    fun <T> withReadPermissionCheck(flowId: FlowId, principals: Set<String>, action: (FlowInfo) -> T): Result<T> {
        return readOnlyTransaction(db) {
            table.select(table.json)
                .where { table.flowId eq flowId.id }
                .orderBy(table.id, SortOrder.DESC)
                .limit(1)
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer).first()
        }.withReadingPermission(principals)
            .map { action(requireNotNull(it)) }
    }

    /**
     * Soft delete: rows are kept and only the active row is switched off, with the looked-up
     * latest version, marked deleted, written as its JSON. If the flow has no active row the
     * update matches nothing and still returns success, while a flow with no rows at all throws
     * from getLastVersion.
     */
    fun delete(flowId: FlowId, principals: Set<String>): Result<FlowId> {
        val item = getLastVersion(flowId)
        return if (item.writingAllowed(principals)) {
            shortTermLastFlowVersionCache.invalidate(flowId)

            transaction(db) {
                table.update(
                    where = { (table.flowId eq item.flowId.id) and table.isActive }
                ) {
                    it[table.isActive] = false
                    val deleted = item.copy(isDeleted = true)
                    it[table.json] = serializer.encodeToString(kSerializer, deleted)
                }
            }
            Result.success(flowId)
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    /**
     * Builds the graph from nodes and draft nodes through the element factory. When permissions is
     * null, it fills in the default permissions for userId.
     */
    fun create(
        name: String,
        description: String? = null,
        flowSettings: ExactFlowSettings? = null,
        nodes: List<Node> = emptyList(),
        draftNodes: Map<NodeId, DraftNode> = emptyMap(),
        permissions: Permissions? = null,
        userId: String
    ): FlowId = create(
        name = name,
        description = description,
        flowSettings = flowSettings,
        graph = elementFactory.createGraphDeclaration(nodes, draftNodes),
        permissions = Permissions.getOrDefaultPermissions(permissions, userId)
    )

    /**
     * One sequence value serves as both the flow id and the first version id. The key row and the
     * first version row are inserted in the same transaction, so if either insert fails, both are
     * rolled back.
     */
    private fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings?,
        graph: GraphDeclaration,
        permissions: Permissions?
    ): FlowId = transaction(db) {
        val id = nextId()
        val flowId = FlowId(id)
        val now = Time.utcNow()
        val item = FlowInfo(
            flowId = flowId,
            flowVersionId = FlowVersionId(id),
            previousFlowVersionId = null,
            versionCreatedBy = "create",
            createdAt = now,
            updatedAt = now,
            name = name,
            description = description,
            isDeleted = false,
            graph = graph,
            flowSettings = flowSettings ?: exactFlowSettings {},
            permissions = permissions
        )
        FlowKeysTable.insert {
            it[FlowKeysTable.id] = item.flowId.id
        }
        table.insert {
            this@FlowsRepositorySQL.fill(it, item)
        }
        flowId
    }

    /**
     * Needs only reading permission on the source. A source named "Sales" becomes "Copy of Sales"
     * in both the name and the settings' flowName. Permissions are built from userId alone rather
     * than taken from the source.
     */
    suspend fun copyDataFlow(
        flowId: FlowId,
        principals: Set<String>,
        userId: String
    ): Result<FlowId> = getLastVersion(flowId, principals).map { dataFlow ->
        val name = "Copy of ${dataFlow.name}"
        val settings = exactFlowSettings(dataFlow.flowSettings) {
            commonSettings = commonSettings.copy(flowName = name)
        }
        val (nodes, draftNodeMap) = dataFlow.copyNodes()
        return@map create(
            name = name,
            description = dataFlow.description,
            flowSettings = settings,
            nodes = nodes,
            draftNodes = draftNodeMap,
            permissions = Permissions.create(userId)
        )
    }

    /**
     * Importer entry point: when permissions is null, defaults are built for the literal user
     * "Anybody".
     */
    override suspend fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings?,
        nodes: List<Node>,
        draftNodes: Map<NodeId, DraftNode>,
        permissions: Permissions?
    ): FlowId = create(
        name = name,
        description = description,
        flowSettings = flowSettings,
        nodes = nodes,
        draftNodes = draftNodes,
        permissions = permissions,
        userId = "Anybody"
    )

    /**
     * A null name or description keeps the current value, so this cannot clear a description.
     */
    @TestOnly
    fun updateFlowMeta(
        flowId: FlowId,
        flowVersionId: FlowVersionId?,
        name: String?,
        description: String?,
        principals: Set<String>
    ): Result<FlowVersionId> = updateWithWritingPermission(flowId, flowVersionId, principals, "updateFlowMeta") {
        it.copy(
            name = name ?: it.name,
            description = description ?: it.description
        )
    }.map { it.flowVersionId }

    /**
     * Unlike updateFlowMeta, a null flowSettings is stored as null instead of keeping the old
     * settings. The name is left unchanged.
     */
    fun updateFlow(
        flowId: FlowId,
        flowVersionId: FlowVersionId?,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        principals: Set<String>
    ): Result<FlowVersionId> = updateWithWritingPermission(flowId, flowVersionId, principals, "updateFlow") {
        it.copy(
            graph = graph,
            flowSettings = flowSettings
        )
    }.map { it.flowVersionId }

    /**
     * async is not used. Writing permission is checked against the anybody group, and getOrThrow
     * turns a permission failure into a thrown NoPermissionsException.
     */
    override suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        async: Boolean
    ): FlowVersionId {
        return updateFlow(flowId, null, name, graph, flowSettings, GroupInfo.anybodyGroupIdSet).getOrThrow()
    }

    /**
     * Same as the overload above, but also replaces the name.
     */
    fun updateFlow(
        flowId: FlowId,
        flowVersionId: FlowVersionId?,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        principals: Set<String>
    ): Result<FlowVersionId> = updateWithWritingPermission(flowId, flowVersionId, principals, "updateFlow") {
        it.copy(
            name = name,
            graph = graph,
            flowSettings = flowSettings
        )
    }.map { it.flowVersionId }

    /**
     * The check uses the latest version, which may come from the cache. A null flowVersionId makes
     * update allocate a new id.
     */
    private fun updateWithWritingPermission(
        flowId: FlowId, flowVersionId: FlowVersionId?,
        principals: Set<String>,
        versionCreatedBy: String,
        body: (FlowInfo) -> FlowInfo
    ): Result<FlowInfo> {
        val item = getLastVersion(flowId)
        return if (item.writingAllowed(principals)) {
            Result.success(update(item, flowVersionId, versionCreatedBy, body))
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    /**
     * The core versioning step: switch off the current active row and insert the edited item as
     * the new active version.
     */
    private fun update(
        item: FlowInfo, externalFlowVersionId: FlowVersionId?,
        versionCreatedBy: String,
        body: (FlowInfo) -> FlowInfo = { it }
    ): FlowInfo {
        // The cache entry is dropped before the transaction so that the next read goes to the
        // database.
        shortTermLastFlowVersionCache.invalidate(item.flowId)

        return transaction(db) {
            // A caller can pass an id reserved earlier through getFutureFlowVersionIds to know the
            // new version's id in advance.
            val newFlowId = externalFlowVersionId ?: FlowVersionId(nextId())
            // Re-reads the active row inside the transaction so the row being switched off gets
            // its own current JSON marked deleted. It falls back to item when no active row
            // exists.
            val activeItem = table.select(table.json)
                .where { (table.flowId eq item.flowId.id) and table.isActive }
                .limit(1)
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer).firstOrNull() ?: item
            table.update(
                where = { (table.flowId eq item.flowId.id) and table.isActive }
            ) {
                it[table.isActive] = false
                val deleted = activeItem.copy(isDeleted = true)
                it[table.json] = serializer.encodeToString(kSerializer, deleted)
            }
            // body is applied to item, not to activeItem, and the new version chains from item.
            // For makeVersionActive, item is the chosen older version, so that version becomes the
            // new version's predecessor.
            val updatedItem = body(item)
            val newItem = updatedItem.copy(
                flowVersionId = newFlowId,
                previousFlowVersionId = item.flowVersionId,
                versionCreatedBy = versionCreatedBy,
                updatedAt = Time.utcNow()
            )
            // fill derives isActive from the new item's isDeleted flag.
            table.insert {
                this@FlowsRepositorySQL.fill(it, newItem)
            }
            newItem
        }
    }

    /**
     * The base class keys rows by this integer.
     */
    override fun FlowVersionId.toInteger(): Int = id

    /**
     * Versions read by id through the base class get their permissions replaced when they are
     * marked deleted.
     */
    override fun getOrNullByInt(id: Int?): FlowInfo? {
        return super.getOrNullByInt(id)
            .fixPermissions()
    }

    /**
     * Superseded and deleted versions keep the permissions they had when written. Replacing them
     * with the latest version's permissions makes access to old versions follow the flow's current
     * permissions. Null and non-deleted items pass through unchanged.
     */
    private fun FlowInfo?.fixPermissions() = if (this?.isDeleted == true) {
        copy(permissions = getLastVersion(flowId).permissions)
    } else {
        this
    }

    /**
     * requireNotNull inside map throws IllegalArgumentException when the version does not exist,
     * rather than returning a failure.
     */
    private fun getFlowVersion(id: FlowVersionId, principals: Set<String>): Result<FlowInfo> {
        return getOrNull(id, principals).map { requireNotNull(it) }
    }

    /**
     * Restores by writing a copy of the chosen version as a new version with a fresh id, leaving
     * the chosen row itself untouched.
     */
    fun makeVersionActive(flowVersionId: FlowVersionId, principals: Set<String>): Result<FlowVersionId> {
        return getFlowVersion(flowVersionId, principals)
            .map { dataFlow -> update(dataFlow, null, "makeVersionActive") }
            .map { it.flowVersionId }
    }

    /**
     * Starts a separate flow with its own new ids, reusing the version's name, description,
     * settings, graph and permissions.
     */
    fun createFlowFromVersion(flowVersionId: FlowVersionId, principals: Set<String>): Result<FlowId> = getFlowVersion(
        flowVersionId, principals
    ).map {
        create(
            name = it.name,
            description = it.description,
            flowSettings = it.flowSettings,
            graph = it.graph,
            permissions = it.permissions
        )
    }

    /**
     * Reserves ids from the same sequence in one transaction. For example, count 3 gives three
     * ids, while count 0 or a negative count gives an empty range and an empty list. The result is
     * always success.
     */
    fun getFutureFlowVersionIds(count: Int): Result<List<FlowVersionId>> {
        val ids = transaction(db) {
            (1..count).map { FlowVersionId(nextId()) }
        }
        return Result.success(ids)
    }

    /**
     * The flowId column lets queries filter by flow, and isActive is stored as the inverse of
     * isDeleted, so a version marked deleted is written as inactive.
     */
    override fun fill(stmt: UpdateBuilder<*>, item: FlowInfo) {
        super.fill(stmt, item)
        stmt[table.flowId] = item.flowId.id
        stmt[table.isActive] = !item.isDeleted
    }

    /**
     * Used by updateFlowPermissions to attach the merged permissions to a copy of the item.
     */
    override fun withPermissions(item: FlowInfo, permissions: Permissions): FlowInfo {
        return item.copy(permissions = permissions)
    }
}
