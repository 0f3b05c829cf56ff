/*
 * Keeps design-run table records in memory, indexed per flow both by fetch id and by node
 * reference, and drops the matching physical tables in the design-time database when records are
 * deleted. create takes a sequential number from an atomic counter and uses it as the fetch id,
 * the user table id and part of the physical table name, then registers the record in both maps
 * under one mutex. Reads and deletes take the same mutex. Deletes remove records from the maps
 * under the lock and call dropTables after releasing it.
 */
package ai.garrovio.backend.repositories.jobrun.design

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.previewPhysicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class DesignRunTablesRepositoryInMemory(
    private val connectorProvider: ConnectorProvider,
) : DesignRunTablesRepository {
    /**
     * Shared counter for new records; the first create gets 1, so fetch id, user table id and
     * table name all carry 1.
     */
    internal val lastId = AtomicInteger(0)

    private val defaultInitialCapacity: Int = 256
    protected val repositoryMutex = Mutex()

    /**
     * Each record created here is placed in both indexes, so every delete path has to update both
     * to keep lookups consistent.
     */
    protected val byFlowIdAndFetchId: HashMap<FlowId, MutableMap<FetchId, DesignRunTableInfo>> =
        HashMap(defaultInitialCapacity)
    protected val byFlowIdAndNodeReference: HashMap<FlowId, MutableMap<DeclaredNodeReference, DesignRunTableInfo>> =
        HashMap(defaultInitialCapacity)
    /**
     * Records removed by deleteTableForNode and deleteTablesForFlow are added here; deleteAll does
     * not add to it.
     */
    protected val garbageItems = mutableSetOf<DesignRunTableInfo>()

    @OptIn(ExperimentalAtomicApi::class)
    override suspend fun create(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference,
        dictionaryHash: HashId?,
        schema: LogicalTableSchema,
        nodeIsDraft: Boolean,
    ): DesignRunTableInfo {
        // The number is taken before the lock, and the atomic increment still gives concurrent
        // creates distinct numbers, such as 1 and 2.
        val itemId = lastId.incrementAndGet()
        val fetchId = FetchId.fromInt(itemId)
        val dbUnitPath = DBUnitPath(
            name = UserTableKind.DesignRunTable.systemTableName(
                nodeReference.display(),
                itemId,
                TableType.TABLE
            ),
            type = TableType.TABLE
        )
        val info = DesignRunTableInfo(
            fetchId = fetchId,
            flowId = flowId,
            nodeReference = nodeReference,
            dictionaryHash = dictionaryHash,
            schema = schema,
            physicalTableSchema = schema.previewPhysicalTableSchema,
            userTableId = UserTableId(itemId),
            dbUnitPath = dbUnitPath,
            nodeIsDraft = nodeIsDraft
        )
        repositoryMutex.withLock {
            // A second create for the same node in a flow replaces the node-reference entry, while
            // the fetch-id map keeps both records under their different fetch ids.
            byFlowIdAndFetchId.computeIfAbsent(flowId) { HashMap(128) }[fetchId] = info
            byFlowIdAndNodeReference.computeIfAbsent(flowId) { HashMap(128) }[nodeReference] = info
        }
        logger.debug {
            "Design run table was created successfully: ${flowId.display()}, nodeReference=${nodeReference}"
        }
        return info
    }

    override suspend fun getDesignRunTable(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference,
    ): DesignRunTableInfo? {
        return repositoryMutex.withLock {
            byFlowIdAndNodeReference[flowId]?.get(nodeReference)
        }
    }

    override suspend fun getDesignRunTable(
        flowId: FlowId,
        fetchId: FetchId,
    ): DesignRunTableInfo {
        return repositoryMutex.withLock {
            // Unlike the node-reference lookup, a missing flow or fetch id throws instead of
            // returning null.
            byFlowIdAndFetchId[flowId]?.get(fetchId) ?: throw IllegalArgumentException(
                "DesignRunTable for $flowId / $fetchId wasn't found"
            )
        }
    }

    override suspend fun getAll(): List<DesignRunTableInfo> {
        return repositoryMutex.withLock {
            // Read from the fetch-id map, so records replaced in the node-reference index are
            // still listed.
            byFlowIdAndFetchId.values.flatMap { it.values }
        }
    }

    override suspend fun checkFetchId(flowId: FlowId, fetchId: FetchId): Boolean {
        return repositoryMutex.withLock {
            byFlowIdAndFetchId[flowId]?.containsKey(fetchId) ?: false
        }
    }

    override suspend fun deleteTableForNode(flowId: FlowId, nodeReference: DeclaredNodeReference): Int {
        logger.debug {
            "Deleting design job table (${flowId.display()}, ${nodeReference.display()})"
        }

        val toRemove = repositoryMutex.withLock {
            // Only the record currently indexed for the node is removed; it goes to garbageItems
            // and leaves the fetch map only when that flow has a fetch map.
            byFlowIdAndNodeReference[flowId]?.remove(nodeReference)?.also { info ->
                byFlowIdAndFetchId[flowId]?.let { byFetch ->
                    garbageItems += info
                    byFetch.remove(info.fetchId)
                }
            }
        }
        // Runs outside the lock; when nothing was found, an empty list is passed.
        dropInDatabase(listOfNotNull(toRemove))
        return if (toRemove != null) 1 else 0
    }

    override suspend fun deleteTablesForFlow(flowId: FlowId): Int {
        logger.debug { "Clear all design run tables for ${flowId.display()}" }

        val (values, deleted) = repositoryMutex.withLock {
            // After two creates for one node, this map holds one record while the fetch-id map
            // holds two, so deleted is 2 but one table is dropped.
            val values = byFlowIdAndNodeReference.remove(flowId)?.values
            val deleted = byFlowIdAndFetchId.remove(flowId)?.let { designTables ->
                val values = designTables.values
                garbageItems.addAll(values)
                values.size
            } ?: 0
            values to deleted
        }
        // With no node-reference entries for the flow, the count is returned without touching the
        // database.
        values ?: return deleted

        dropInDatabase(values)
        return deleted
    }

    override suspend fun deleteAll() {
        logger.debug { "Clear all design run tables" }
        val valuesToCleanup = repositoryMutex.withLock {
            // The tables to drop are collected from the node-reference index before both maps are
            // cleared.
            val valuesToCleanup = byFlowIdAndNodeReference.values.flatMap { it.values }
            byFlowIdAndNodeReference.clear()
            byFlowIdAndFetchId.clear()
            valuesToCleanup
        }

        dropInDatabase(valuesToCleanup)
    }

    private suspend fun dropInDatabase(dbInfos: Collection<DesignRunTableInfo>) {
        // Every drop goes to the design-time database connection from the provider.
        val connector: Connector = connectorProvider.designTimeDB
        connector.dropTables(dbInfos.map { it.dbUnitPath })
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
