/*
 * Keeps flow jobs in a file-backed repository under the "flowJobs" folder, with an in-memory map
 * from flow id to job id that is built lazily from the names of the repository's .json files.
 * Lookups by flow and job creation both make sure that map is loaded first. Schedule and API key
 * changes read the job, copy it with one field changed and save it. Garbage handling marks jobs
 * that are deleted or whose flow the flows repository reports as garbage, and sweeping deletes
 * every marked job and then empties the trash.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.utils.extractIds
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class FlowJobsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
    private val flowsRepository: FlowsRepositoryFS,
) : RepositoryFS<FlowJobId, FlowJobInfo>(lifetime, Path(dbDataPath, "flowJobs"), serializer, FlowJobInfo.serializer()),
    FlowJobsRepository,
    FlowJobGarbageCollector {

    companion object {
        const val folderName = "flowJobs"
    }

    override fun garbageCollectionOrder(): Int = 2

    private val garbageItems: Set<FlowJobInfo> = mutableSetOf() // todo lock free

    // Flow id to job id, filled lazily from the meta file names
    private val metaFiles = ConcurrentHashMap<FlowId, FlowJobId>(32)
    private val metaFilesLoaded = AtomicBoolean(false)

    /**
     * Scans the folder only until one scan has finished; a scan that throws leaves the flag false,
     * so the next call scans again.
     */
    private fun ensureMetaFilesLoaded() {
        if (metaFilesLoaded.get())
            return

        measureTimedValue {
            repositoryPath.list()
                .asSequence()
                .filter { path -> path.isRegular(".json") }
                .mapNotNull { path ->
                    val (id, flowId) = extractIds(path, "flowId")
                    // Files whose name lacks either id are skipped; if two files name the same
                    // flow, toMap keeps the one listed last.
                    if (id != null && flowId != null) {
                        FlowId(flowId) to FlowJobId(id)
                    } else {
                        null
                    }
                }
                .toMap(metaFiles)
        }.also { (_, duration) ->
            if (duration > 100.milliseconds) {
                logger.warn(FlowJobsRepositoryFSClosure(duration))
            }
        }
        metaFilesLoaded.set(true)
    }

    override suspend fun getByFlowOrNull(flowId: FlowId): FlowJobInfo? {
        ensureMetaFilesLoaded()
        // An unknown flow returns null without reading any job.
        return metaFiles[flowId]?.let {
            getOrNull(it)
        }
    }

    override suspend fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule?,
        permissions: Permissions?,
    ): FlowJobId {
        ensureMetaFilesLoaded()
        return createAndSave { itemId ->
            metaFiles[flowId] = FlowJobId(itemId)
            FlowJobInfo(
                id = FlowJobId(itemId),
                flowId = flowId,
                name = name,
                createdAt = Time.utcNow(),
                isDeleted = false,
                jobSchedule = jobSchedule,
                permissions = permissions,
            )
        }.id
    }

    override suspend fun setSchedule(flowJobId: FlowJobId, jobSchedule: JobSchedule?) {
        val item = get(flowJobId).copy(jobSchedule = jobSchedule)

        save(item)
    }


    override suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo {
        val item = get(flowJobId)

        // Returns the saved copy, so the caller receives the newly generated key.
        return save(item.copy(apiKey = idGenerator.generateRandomBase64()))
    }

    override suspend fun resetApiKey(flowJobId: FlowJobId) {
        val item = get(flowJobId)

        save(item.copy(apiKey = null))
    }

    override suspend fun markGarbage() {
        val flowIdsToDelete = flowsRepository.getGarbageIds()

        // If no flow is garbage, nothing is marked, even jobs whose isDeleted is true.
        if (flowIdsToDelete.isEmpty()) {
            return
        }

        getAll().forEach { item ->
            if (item.isDeleted || flowIdsToDelete.contains(item.flowId)) {
                trash.add(item.id)
            }
        }
    }

    override suspend fun getGarbageIds(): Set<FlowJobId> {
        // A non-empty trash is returned as it is; the garbage set is only computed again when the
        // trash is empty.
        if (trash.isNotEmpty()) {
            return trash
        }

        val garbageFlowIds = flowsRepository.getGarbageIds()

        return getAll()
            .filter { it.isDeleted || garbageFlowIds.contains(it.flowId) }
            .mapTo(HashSet()) { it.id } + trash
    }

    override suspend fun sweepGarbage() {
        // Each trashed id is deleted before the trash is cleared, so clearing only happens after
        // the whole loop has run.
        trash.forEach { delete(it) }
        trash.clear()
    }

    override fun FlowJobId.toInteger(): Int = id
}
