/*
 * Stores one JSON-serialized graph memory per flow in a SQL table, on top of a permission-aware
 * generic repository. Reads first pass the flows repository's read-permission check for the flow,
 * then take the newest row for that flow by descending id and apply the memory's own reading
 * permission. Writes look the memory up the same way and check its writing permission before
 * rewriting the JSON column, or create a fresh record when the flow has none. updateDictionary
 * swaps in a single node's dictionary and, when the serialized result would outgrow the column,
 * trims that dictionary's mapping until it fits.
 */
package ai.garrovio.backend.repositories.graphmemory.sql

import ai.garrovio.backend.common.tools.flatten
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.flow.FlowsRepositorySQL
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.Database

class GraphMemoryRepositorySQL(
    db: Database,
    serializer: Json,
    private val flowsRepository: FlowsRepositorySQL,
) : RepositorySqlWithPermissions<GraphMemoryId, GraphMemory, GraphMemoryTable>(
    db,
    GraphMemoryTable,
    serializer,
    GraphMemory.serializer(),
) {
    /**
     * Builds and inserts a new memory in one transaction, taking its id from nextId() and
     * resolving permissions through Permissions.getOrDefaultPermissions with userId, then returns
     * the whole item so callers can either use it or keep only its id.
     */
    private fun internalCreate(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?,
        userId: String,
    ): GraphMemory {
        return transaction(db) {
            val newGraphMemoryId = nextId()
            val graphMemoryId = GraphMemoryId(newGraphMemoryId)
            val item = GraphMemory(
                id = graphMemoryId,
                flowId = flowId,
                dictionaries = dictionaries.toTypedArray(),
                permissions = Permissions.getOrDefaultPermissions(permissions, userId)
            )
            table.insert { fill(it, item) }
            item
        }
    }

    fun create(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?,
        userId: String,
    ): GraphMemoryId {
        return internalCreate(
            flowId = flowId,
            dictionaries = dictionaries,
            permissions = permissions,
            userId = userId
        ).id
    }

    override fun withPermissions(item: GraphMemory, permissions: Permissions): GraphMemory =
        item.copy(permissions = permissions)

    override fun GraphMemoryId.toInteger(): Int = this.id

    /**
     * Writes the flow id and graph memory id columns itself and leaves the remaining columns to
     * the base class.
     */
    override fun fill(stmt: UpdateBuilder<*>, item: GraphMemory) {
        stmt[table.flowId] = item.flowId.id
        stmt[table.graphMemoryId] = item.id.id
        super.fill(stmt, item)
    }

    /**
     * All creations share one transaction; the result maps each input item's id to the id returned
     * by the inherited create, so duplicate input ids keep only the last mapping.
     */
    fun createItems(items: List<GraphMemory>, userId: String): Map<GraphMemoryId, GraphMemoryId> =
        transaction(db) {
            items.associate {
                it.id to create(userId, GraphMemoryRepositorySQLCreateItemsClosure1x1x1(it)).id
            }
        }

    fun update(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        principals: Set<String>,
        userId: String,
    ): Result<GraphMemoryId> = transaction(db) {
        // Any failure from the lookup, including a failed flow read-permission check, is returned
        // unchanged.
        val graphMemory = getByFlowOrNull(flowId, principals).getOrElse { return@transaction Result.failure(it) }
        if (graphMemory != null) {
            if (graphMemory.writingAllowed(principals)) {
                // Rewrites every row with this flow id, changing only the dictionaries while the
                // memory's id and permissions stay as read.
                table.update({ table.flowId eq graphMemory.flowId.id }) { updater ->
                    updater[table.json] = serializer.encodeToString(kSerializer, graphMemory.copy(dictionaries = dictionaries.toTypedArray()))
                }
                Result.success(graphMemory.id)
            } else Result.failure(NoPermissionsException())
        } else {
            // With no memory for the flow yet, a new one owned by userId is created and only its
            // id is returned.
            Result.success(
                create(
                    flowId = flowId,
                    dictionaries = dictionaries,
                    permissions = Permissions.create(userId),
                    userId = userId
                )
            )
        }
    }

    /**
     * Sizes are measured as the character length of the JSON text, the same form stored in the
     * column, so the result is compared directly against GraphMemoryTable.jsonColumnSize.
     */
    private fun fitIntoColumn(graphMemory: GraphMemory, newDictionary: NodeDictionary): GraphMemory {
        val newDictionarySize = serializer.encodeToString(NodeDictionary.serializer(), newDictionary).length
        val currentDictionary = graphMemory.dictionaryByNodeId(newDictionary.nodeId)
        val currentDictionarySize = if (currentDictionary == null) 0
        else serializer.encodeToString(NodeDictionary.serializer(), currentDictionary).length
        val currentMemorySize = serializer.encodeToString(kSerializer, graphMemory).length
        val emptySpace = GraphMemoryTable.jsonColumnSize - currentMemorySize
        val unchangedDictionaries = graphMemory.dictionaries.filterNot { it.nodeId == newDictionary.nodeId }
        // Growth is the new dictionary's size minus the one it replaces; for example, a column
        // size of 1000, a current memory of 900, a new dictionary of 150 and an old one of 80 give
        // 70 < 100, so the dictionary is stored untrimmed.
        if (emptySpace > newDictionarySize - currentDictionarySize) {
            val updatedDictionaries = unchangedDictionaries + newDictionary
            return graphMemory.copy(dictionaries = updatedDictionaries.toTypedArray())
        }
        // The starting entry count scales the mapping size by the integer ratio of growth to free
        // space; growth 250 over free space 100 gives size × 2, which take() caps at the full
        // mapping. A free space of zero starts from the full size, and a count of zero or less
        // skips the loop.
        var mappingRestriction = if (emptySpace == 0) newDictionary.mapping.size
        else newDictionary.mapping.size * ((newDictionarySize - currentDictionarySize) / emptySpace)
        logger.info { "Updated memory doesn't fit into the column: start fitting with $mappingRestriction" }
        // Drop mapping entries one by one until the serialized memory fits into the column
        while (mappingRestriction > 0) {
            val truncatedDictionary = newDictionary.copy(mapping = newDictionary.mapping.take(mappingRestriction).toTypedArray())
            val updatedMemory = graphMemory.copy(dictionaries = (unchangedDictionaries + truncatedDictionary).toTypedArray())
            val memorySize = serializer.encodeToString(kSerializer, updatedMemory).length
            if (memorySize <= GraphMemoryTable.jsonColumnSize) {
                logger.info { "finally fit $mappingRestriction dictionary entries" }
                break
            }
            mappingRestriction--
        }
        // The dictionary is rebuilt from the final count; at zero it is stored with an empty
        // mapping.
        val truncatedDictionary = newDictionary.copy(mapping = newDictionary.mapping.take(mappingRestriction).toTypedArray())
        return graphMemory.copy(dictionaries = (unchangedDictionaries + truncatedDictionary).toTypedArray())
    }

    /**
     * Unlike update, this returns the whole stored memory; when none exists, a new one holding
     * just this dictionary is inserted without passing through fitIntoColumn.
     */
    fun updateDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary,
        principals: Set<String>,
        userId: String,
    ): Result<GraphMemory> = transaction(db) {
        val graphMemory = getByFlowOrNull(flowId, principals).getOrElse { return@transaction Result.failure(it) }
        if (graphMemory != null) {
            if (graphMemory.writingAllowed(principals)) {
                val fittedMemory = fitIntoColumn(graphMemory, dictionary)
                table.update({ table.flowId eq graphMemory.flowId.id }) { updater ->
                    updater[table.json] = serializer.encodeToString(kSerializer, fittedMemory)
                }
                Result.success(fittedMemory)
            } else Result.failure(NoPermissionsException())
        } else {
            Result.success(
                internalCreate(
                    flowId = flowId,
                    dictionaries = listOf(dictionary),
                    permissions = Permissions.create(userId),
                    userId = userId
                )
            )
        }
    }

    /**
     * The outer Result carries the flow read-permission check and the inner one the memory's
     * reading permission, and flatten merges them; an existing flow with no rows yields
     * success(null).
     */
    fun getByFlowOrNull(flowId: FlowId, principals: Set<String>): Result<GraphMemory?> {
        return flowsRepository.withReadPermissionCheck(flowId, principals) { flowInfo ->
            readOnlyTransaction(db) {
                table
                    .selectAll()
                    .where { table.flowId eq flowInfo.flowId.id }
                    .orderBy(table.id, SortOrder.DESC)
                    .limit(1).firstOrNull()
                    ?.let { it[table.json].safeDecode(serializer, kSerializer) }
            }.withReadingPermission(principals)
        }.flatten()
    }

    /**
     * Uses the same newest-row query as getByFlowOrNull; read failures are returned as is, and a
     * missing memory is created with no dictionaries and the given permissions.
     */
    fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions?,
        principals: Set<String>,
        userId: String,
    ): Result<GraphMemory> {
        val existing = flowsRepository.withReadPermissionCheck(flowId, principals) { flowInfo ->
            readOnlyTransaction(db) {
                table
                    .selectAll()
                    .where { table.flowId eq flowInfo.flowId.id }
                    .orderBy(table.id, SortOrder.DESC)
                    .limit(1).firstOrNull()
                    ?.let { it[table.json].safeDecode(serializer, kSerializer) }
            }.withReadingPermission(principals)
        }.flatten()
        // The create runs in its own transaction, separate from the read-only lookup above.
        val graphMemory = existing.getOrElse { return Result.failure(it) } ?: internalCreate(
            flowId = flowId,
            dictionaries = emptyList(),
            permissions = permissions,
            userId = userId
        )
        return Result.success(graphMemory)
    }

    companion object {
        /**
         * Used by fitIntoColumn to log the starting and final entry counts when trimming.
         */
        private val logger = KotlinLogging.logger {}
    }
}
