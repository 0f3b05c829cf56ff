/*
 * Keeps items in an in-memory map keyed by ID and persists each one as a JSON file named after its
 * integer ID. Reads check the map first, then fall back to that item's file, or to a scan of the
 * whole directory in getAll. A save updates the map at once and hands the item to a debounced flow
 * that writes the file later. A delete records the ID in a trash set so that a pending write skips
 * it until sweepGarbage clears the set. New IDs come from an atomic counter that only rises,
 * seeded from the highest numeric file name or the highest loaded ID.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.backend.common.tools.files.InternalFile
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.createDirectoryIfNotExists
import ai.garrovio.backend.common.tools.files.delete
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.common.tools.safeDecodeItem
import ai.garrovio.backend.common.tools.safeDecodePathCollection
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.GarrovioRepositoryTimeouts
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.DebounceFlow
import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime

/**
 * Subclasses supply ID.toInteger, which both names each item's file and feeds the ID counter.
 */
abstract class RepositoryFS<ID : Any, ITEM : Info<ID>>(
    private val lifetime: Lifetime,
    internal val repositoryPath: Path,
    val serializer: Json,
    private val kSerializer: KSerializer<ITEM>,
) : IdRepository<ID, ITEM> {

    /**
     * kotlinx Mutex is not reentrant, so code that already holds this lock must not take it again.
     */
    protected val repositoryMutex = Mutex()

    /**
     * Counts repeated emits of the same ID since the last immediate write. It is reset to 0
     * whenever an emit goes out without delay.
     */
    private val saveFileCounter = AtomicInteger(0)

    val saveFlowName = "SaveFSFileFlow(${this::class.simpleName})"

    /**
     * Built lazily, so the flow and its coroutine scope exist only after the first save.
     */
    private val saveFileFlow: DebounceFlow<ITEM, ITEM> by lazy {
        DebounceFlow(
            scope = buildAppDefaultCoroutineScope(
                saveFlowName,
                logger,
                dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
            ),
            flowName = saveFlowName,
            lifetime = lifetime,
            getDelay = { oldInput, newInput ->
                // Repeated saves of the same item are debounced, every SAVE_EVERY-th one is written at once
                if ((oldInput?.id == newInput.id) && (saveFileCounter.incrementAndGet() % SAVE_EVERY != 0)) {
                    // With SAVE_EVERY = 10, item A emitted after A raises the counter to 1..9, and
                    // each of those emits is delayed. The tenth repeat makes it 10, and 10 % 10 ==
                    // 0, so that emit takes the else branch.
                    GarrovioRepositoryTimeouts.SAVE_FILE_DEBOUNCE
                }
                else {
                    // Reached for the first emit, for an emit with a different ID than the
                    // previous one, or for every tenth repeat. Each of these resets the run.
                    saveFileCounter.set(0)
                    0.milliseconds
                }
            },
            action = { flow, _, _ ->
                flow.onEachWithTryCatch(logger, action = RepositoryFSSaveFileFlowClosure2x2x1(this@RepositoryFS))
            }
        )
    }

    /**
     * Holds the latest version of each item, which can be newer than its file while a write is
     * pending.
     */
    protected val items: MutableMap<ID, ITEM> = HashMap(1024)
    /**
     * Becomes true only after a full directory load; from then on both ensure methods return
     * early.
     */
    private var allLoaded = AtomicBoolean(false)

    private val name = this::class.simpleName ?: "FileRepositorySaving"
    private val coroutineScope = buildAppDefaultCoroutineScope(
        name,
        logger,
        dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    )

    /**
     * Holds IDs deleted since the last sweepGarbage. saveToFile skips these IDs, so re-saving a
     * deleted ID updates memory but writes no file until the set is cleared.
     */
    protected val trash = mutableSetOf<ID>()

    protected suspend fun deleteItem(item: ITEM) {
        // The ID is trashed before the file is removed, so a write already queued in the save flow
        // cannot bring the file back.
        trash.add(item.id)
        //Delete file
        item.toPath().delete()

        //Delete cache
        repositoryMutex.withLock {
            items.remove(item.id)
        }
    }

    protected abstract fun ID.toInteger(): Int

    private val lastId = AtomicInteger(0)
    /**
     * Seeds the counter from disk when needed. For example, files 3.json and 7.json give lastId 7,
     * so this returns 8.
     */
    protected open fun nextId(): Int {
        ensureLoadedLastId()

        return lastId.incrementAndGet()
    }
    protected open fun updateLastId(id: Int) {
        // Lower IDs are ignored, so the counter never goes back down.
        lastId.updateAndGet { current -> maxOf(current, id) }
    }

    /**
     * Takes no lock of its own; getAll calls it while holding repositoryMutex. The flag is set
     * only after load returns, so a load that throws is retried on the next call.
     */
    protected fun ensureLoaded() {
        if (allLoaded.get()) return

        //Load from file
        measureTime { load() }
            .takeIf { it > 1.seconds }
            ?.also { loadDuration ->
                logger.warn(RepositoryFSClosure(loadDuration, this@RepositoryFS))
            }

        //Skip further calls as we loaded completely
        allLoaded.set(true)
    }

    /**
     * Leaves the counter at 0 when the directory is missing or empty, so the first ID handed out
     * is 1.
     */
    protected fun ensureLoadedLastId() {
        if(allLoaded.get()) return
        if(lastId.get() > 0) return

        logger.debug { "Loading LastId from $repositoryPath" }
        if (!repositoryPath.exists()) {
            repositoryPath.createDirectories()
            return
        }

        repositoryPath.list()
            .maxOfOrNull { path ->
                if(path.isRegular(extension = ".$EXTENSION")) {
                    // The text before the first dot is parsed, so "12.json" gives 12; a
                    // non-numeric name counts as 0.
                    path.name.substringBefore('.').toIntOrNull() ?: 0
                }
                else {
                    0
                }
            }
            ?.also { maxId ->
                updateLastId(maxId)
            }
    }

    suspend fun createAndSave(action: (id: Int) -> ITEM): ITEM {
        // The ID is reserved before action runs, so if action throws, that number is skipped for
        // good.
        val id = nextId()
        return save(action(id))
    }

    /**
     * Every decoded file raises the ID counter, but onItemLoaded fires only for items actually
     * added to the map.
     */
    private fun load() {
        logger.debug { "Loading from $repositoryPath" }

        if (!repositoryPath.exists()) {
            repositoryPath.createDirectories()
            return
        }

        repositoryPath.list()
            .asSequence()
            .safeDecodePathCollection(json = serializer, kSerializer = kSerializer)
            .forEach { item ->
                // Update IDs
                updateLastId(id = item.id.toInteger())
                // An item already in memory is newer than its file, which may not be written yet
                if (item.id in items) return@forEach
                // Save item
                items[item.id] = item
                // Notify
                onItemLoaded(item = item)
            }
    }

    /**
     * Checks the map under the lock, then reads the file without holding it. Returns null when the
     * directory or the file is missing, or when decoding yields null.
     */
    private suspend fun loadById(id: ID): ITEM? {
        repositoryMutex.withLock { items[id] }
            ?.also { found ->
                return found
            }

        //If folder does not exist yet and if we did not save anything
        if(!repositoryPath.exists()) {
            return null
        }

        val file = id.toPath()
        if(!file.exists()) {
            return null
        }

        val item = id.toPath().safeDecodeItem(
            json = serializer,
            kSerializer = kSerializer,
        )
        if(item != null) {
            saveToRuntimeStore(item = item, callOnItemLoaded = true)
        }
        return item
    }

    /**
     * updateLastId runs outside the lock because it is atomic. onItemLoaded runs inside the lock,
     * so overrides must not take repositoryMutex.
     */
    private suspend fun saveToRuntimeStore(
        item: ITEM,
        callOnItemLoaded: Boolean = false,
    ) {
        val id = item.id

        // Update IDs
        updateLastId(id = id.toInteger())
        repositoryMutex.withLock {
            // Save item
            items[id] = item
            // Notify
            if(callOnItemLoaded) {
                onItemLoaded(item = item)
            }
        }
    }

    /**
     * Called for items newly put into the map from disk; save never calls it.
     */
    protected open fun onItemLoaded(item: ITEM) {
        //Can be used for indexing or something else related to the loaded items
    }

    fun canCollectGarbage() = true

    /**
     * Returns once the map is updated; the file is written later, if at all. UNDISPATCHED starts
     * emit in the caller's thread, so emits start in the same order as save calls.
     */
    suspend fun save(item: ITEM): ITEM {
        saveToRuntimeStore(item = item)

        // The file is written asynchronously through the debounced save flow
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            saveFileFlow.emit(input = item)
        }

        return item
    }

    /**
     * Always returns the target path, including when the write is skipped or fails. Errors are
     * logged, not thrown.
     */
    internal fun saveToFile(item: ITEM) : Path {
        val file = item.toPath()
        // an item deleted while its write was pending stays deleted
        if (item.id in trash) return file

        // This flag lives in the companion object, so it applies to every repository instance at
        // once.
        if(turnOffFileSaving) {
            logger.info { "File was not saved because file saving is turned off, path: $file" }
            return file
        }

        try {
            logger.debug { "Saving repository file: $file" }

            //Make sure that parent folder exists
            file.parent?.also { folder ->
                folder.createDirectoryIfNotExists()
            }

            // The sink replaces any existing content. The nested use blocks close the stream, the
            // buffer and the raw sink in reverse order.
            SystemFileSystem.sink(file).use { rawSink ->
                rawSink.buffered().use { sink ->
                    sink.asOutputStream().use { outputStream ->
                        serializer.encodeToStream(
                            serializer = kSerializer,
                            value = item,
                            stream = outputStream
                        )
                    }
                }
            }
        }
        catch(ex: Exception) {
            logger.error(ex) { "Can't write file $file, skip, reason: ${ex.message}" }
        }
        return file
    }

    override suspend fun getOrNull(id: ID): ITEM? {
        return loadById(id = id)
    }

    /**
     * The first call loads the whole directory; every call returns a copy, so callers never see
     * later map changes.
     */
    override suspend fun getAll(): List<ITEM> {
        return repositoryMutex.withLock {
            ensureLoaded()
            this.items.values.toList()
        }
    }

    /**
     * Saves write through this path while loads and deletes use ID.toPath, so overrides must keep
     * the two in step. For example, toInteger 42 gives repositoryPath/42.json.
     */
    protected open fun ITEM.toPath(): Path {
        return Path(repositoryPath, "${id.toInteger()}.$EXTENSION")
    }

    protected open fun ID.toPath(): Path {
        return Path(repositoryPath, "${toInteger()}.$EXTENSION")
    }

    override suspend fun delete(id: ID) {
        trash.add(id)
        id.toPath().delete()

        //Delete cache
        repositoryMutex.withLock {
            items.remove(id)
        }
    }

    override suspend fun getUiPermissionsOrNull(id: ID): UiPermissions? {
        return null
    }

    override suspend fun updatePermissions(id: ID, permissionsDelta: PermissionsDelta): UiPermissions {
        throw NotImplementedError()
    }

    /**
     * After this, saving a deleted ID writes its file again.
     */
    open suspend fun sweepGarbage() {
        trash.clear()
    }

    /**
     * The directory is recreated empty, but allLoaded and lastId are left as they are, so new IDs
     * continue from the previous maximum.
     */
    override suspend fun deleteAll() {
        repositoryMutex.withLock {

            //Remove cache
            items.clear()
            trash.clear()

            //Remove folder on disk
            repositoryPath.delete()
            repositoryPath.createDirectories()
        }
    }

    protected fun getAllIds(): List<Int> {
        // Uses the map only once fully loaded and non-empty; otherwise it scans file names,
        // dropping blank and non-numeric ones such as "abc.json".
        return if(items.isNotEmpty() && allLoaded.get()) {
            items.keys.map { id ->
                id.toInteger()
            }
        }
        else {
            repositoryPath.list()
                .filter { it.isRegular(extension = ".$EXTENSION") }
                .map { file -> file.name.substringBefore('.') }
                .mapNotNull { value ->
                    if(value.isBlank()) {
                        null
                    }
                    else {
                        value.toIntOrNull()
                    }
                }
        }
    }

    fun getRepositoryFile(name: String): InternalFile {
        return InternalFile(
            directory = repositoryPath,
            name = name
        )
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger { }

        const val EXTENSION = "json"

        private var turnOffFileSaving: Boolean = false

        fun turnOnTestMode() {
            logger.info { "Turning ON Test Mode without file savings" }
            turnOffFileSaving = true
        }

        fun turnOffTestMode() {
            logger.info { "Turning OFF Test Mode, so now files saved" }
            turnOffFileSaving = false
        }

        /**
         * Every SAVE_EVERY-th repeated emit of one ID is written at once instead of being delayed.
         */
        private const val SAVE_EVERY = 10
    }
}
