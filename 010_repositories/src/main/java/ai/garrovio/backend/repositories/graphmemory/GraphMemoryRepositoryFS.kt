/*
 * Stores graph memories as JSON files in a "dictionaries" folder under the data path through
 * RepositoryFS, and keeps an in-memory index from flow id to memory id so that lookups by flow
 * don't read the folder again. The index is filled lazily on the first lookup or create by listing
 * the folder's regular .json files and taking both ids from each path. Create paths add index
 * entries as they save. Update paths find the memory through the index and save a copy with new
 * dictionaries, or create one when the flow has none.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.utils.extractIds
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

class GraphMemoryRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json
) : RepositoryFS<GraphMemoryId, GraphMemory>(
    lifetime,
    Path(dbDataPath, folderName),
    serializer,
    GraphMemory.serializer()
), GraphMemoryRepository {

    companion object {
        const val folderName = "dictionaries"
    }

    // ---------------------------------------------------------------------------------------------

    private val metaFiles = ConcurrentHashMap<FlowId, GraphMemoryId>(32)
    private val metaFilesLoaded = AtomicBoolean(false)
    private val createMutex = Mutex()
    private val getOrCreateMutex = Mutex()

    // ---------------------------------------------------------------------------------------------

    private fun ensureMetaFilesLoaded() {
        // Once the first scan has finished, every later call returns here without touching the
        // disk.
        if (metaFilesLoaded.get()) return
        val (_, duration) = measureTimedValue {
            repositoryPath.list()
                .filter { it.isRegular(".json") }
                .mapNotNull { path ->
                    val (id, flowId) = extractIds(path, "flowId")
                    // Files whose path yields no id or no flowId are left out of the index.
                    if (id != null && flowId != null) {
                        FlowId(flowId) to GraphMemoryId(id)
                    } else null
                }
                .toMap(metaFiles)
        }
        // Only slow scans are logged, those over 100 ms.
        if (duration > 100.milliseconds) {
            logger.warn(GraphMemoryRepositoryFSClosure(duration))
        }
        metaFilesLoaded.set(true)
    }

    // ---------------------------------------------------------------------------------------------

    private suspend fun internalCreate(
        flowId: FlowId,
        dictionaries: Array<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemory {
        ensureMetaFilesLoaded()
        // createAndSave runs the factory under createMutex, so index entries for concurrent
        // internal creates are written one at a time.
        return createMutex.withLock {
            createAndSave { id ->
                val memoryId = GraphMemoryId(id)
                // A second create for the same flow replaces the entry, so getByFlowOrNull then
                // returns the newer memory.
                metaFiles[flowId] = memoryId
                GraphMemory(
                    memoryId,
                    flowId,
                    dictionaries,
                    permissions
                )
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    override suspend fun create(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemoryId {
        val memory = internalCreate(flowId, dictionaries.toTypedArray(), permissions)
        return memory.id
    }

    // ---------------------------------------------------------------------------------------------

    override suspend fun createItems(items: List<GraphMemory>): Map<GraphMemoryId, GraphMemoryId> {
        val map = mutableMapOf<GraphMemoryId, GraphMemoryId>()
        items.forEach { dictionary ->
            val loaded = createAndSave { case -> dictionary.copy(id = GraphMemoryId(case)) }
            metaFiles[loaded.flowId] = loaded.id
            map[dictionary.id] = loaded.id
        }
        return map
    }

    // ---------------------------------------------------------------------------------------------

    override suspend fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions?
    ): GraphMemory = getOrCreateMutex.withLock {
        // Lookup and creation share one lock, so concurrent calls of this method for a flow
        // without memory create only one.
        val existing = getByFlowOrNull(flowId)
        if (existing != null) return@withLock existing
        internalCreate(flowId, emptyArray(), permissions)
    }

    override suspend fun getByFlowOrNull(flowId: FlowId): GraphMemory? {
        ensureMetaFilesLoaded()
        // A flow missing from the index gives null without any file read.
        return metaFiles[flowId]?.let { getOrNull(it) }
    }

    override suspend fun update(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemoryId {
        // With no memory for the flow, this falls back to creating one and returns the new id.
        val existing = getByFlowOrNull(flowId) ?: return create(flowId, dictionaries, permissions)
        val memory = existing.copy(dictionaries = dictionaries.toTypedArray())
        return save(memory).id
    }

    override suspend fun updateDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary,
        permissions: Permissions?
    ): GraphMemory {
        val existing = getByFlowOrNull(flowId)
        return if (existing != null) {
            // Replacement goes by nodeId: with [A(n1), B(n2)] and new C(n1), the result is [B, C],
            // with the new entry always last.
            val newDictionaries = existing.dictionaries
                .filter { it.nodeId != dictionary.nodeId }
                .plus(dictionary)
            val memory = existing.copy(dictionaries = newDictionaries.toTypedArray())
            save(memory)
        } else {
            internalCreate(flowId, arrayOf(dictionary), permissions)
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun GraphMemoryId.toInteger(): Int = id
}
