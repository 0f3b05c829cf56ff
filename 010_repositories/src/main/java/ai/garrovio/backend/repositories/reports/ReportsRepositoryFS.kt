/*
 * Keeps report descriptors as JSON files in a reports folder under the data path, and leaves
 * reading, saving and deleting to the generic file repository base. On top of that it holds an
 * in-memory index from flow id to report id. The index is filled lazily from file names on first
 * use, and create and createItems keep it current afterwards. Each method that reads or writes the
 * index first calls ensureMetaFilesLoaded.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.utils.extractIds
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

class ReportsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json
) : RepositoryFS<ReportId, ReportDescriptor>(
    lifetime,
    Path(dbDataPath, folderName),
    serializer,
    ReportDescriptor.serializer()
), ReportsRepository {

    /**
     * Holds one report id per flow; a later entry for the same flow overwrites the earlier one.
     */
    private val metaFiles: MutableMap<FlowId, ReportId> = ConcurrentHashMap(32)
    /**
     * Set only after the whole scan completes, so a scan that throws leaves it false and is tried
     * again on the next call.
     */
    private val metaFilesLoaded: AtomicBoolean = AtomicBoolean(false)

    // Builds the flow id -> report id index from the meta file names, once.
    private fun ensureMetaFilesLoaded() {
        if (metaFilesLoaded.get()) {
            return
        }

        val duration = measureTimedValue {
            metaFiles.putAll(
                repositoryPath.list()
                    .asSequence()
                    .filter { it.isRegular(".json") }
                    .mapNotNull {
                        val (id, flowId) = extractIds(it, "flowId")
                        // File names that don't yield both ids are skipped rather than failing the
                        // load.
                        if (id == null || flowId == null) {
                            return@mapNotNull null
                        }
                        FlowId(flowId) to ReportId(id)
                    }
            )
        }.duration

        // Only loads slower than 100 ms are logged, as warnings.
        val warnOverDuration = 100.toDuration(DurationUnit.MILLISECONDS)
        if (duration > warnOverDuration) {
            logger.warn { "Loading Graph Memory Meta took: $duration" }
        }

        metaFilesLoaded.set(true)
    }

    override suspend fun getByFlowOrNull(flowId: FlowId): ReportDescriptor? {
        ensureMetaFilesLoaded()
        // An unknown flow returns null without reading any file.
        val id = metaFiles[flowId] ?: return null
        return getOrNull(id)
    }

    override suspend fun create(flowId: FlowId): ReportDescriptor {
        ensureMetaFilesLoaded()
        return createAndSave {
            // The index entry is written inside the factory, using the new numeric id it is
            // handed.
            metaFiles[flowId] = ReportId(it)
            val now = Time.utcNow().format()
            ReportDescriptor(
                id = ReportId(it),
                flowId = flowId,
                createdAt = now,
                updatedAt = now
            )
        }
    }

    override suspend fun createItems(
        items: List<ReportDescriptor>
    ): Map<ReportId, ReportId> {
        ensureMetaFilesLoaded()
        return items.associate { item ->
            val saved = createAndSave(item::withId)
            metaFiles[saved.flowId] = saved.id
            item.id to saved.id
        }
    }

    override suspend fun updateReport(descriptor: ReportDescriptor): ReportDescriptor {
        // Leaves the flow index as it is.
        return save(descriptor)
    }

    suspend fun deleteByFlow(flowId: FlowId) {
        // When the flow has no report, nothing is deleted.
        delete(getByFlowOrNull(flowId)?.id ?: return)
    }

    /**
     * Gives the base class the numeric id it works with.
     */
    override fun ReportId.toInteger(): Int {
        return id
    }

    companion object {
        const val folderName = "reports"

        val logger: KLogger = KotlinLogging.logger { }
    }
}
