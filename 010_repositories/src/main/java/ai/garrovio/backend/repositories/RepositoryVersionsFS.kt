/*
 * Stores each version of an item as its own JSON file named by integer key ID and version ID, and
 * serves reads from two in-memory maps guarded by one mutex. On first use, ensureLoaded scans the
 * directory once, groups file names by key, decodes them in parallel and fills a map of all
 * versions plus a map of the alive item per key. While decoding, it raises the lastKeyId and
 * lastVerId counters to the highest IDs seen. createAndSave and updateAndSave take new IDs from
 * those counters, update both maps under the mutex and then write the file, either directly or
 * through a debounced flow. Subclasses define how an item maps to its key ID, version ID and
 * integers, and whether it is active; a shared static switch turns off all file writes for tests.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.createDirectoryIfNotExists
import ai.garrovio.backend.common.tools.files.delete
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.common.tools.safeDecodeItem
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.GarrovioRepositoryTimeouts
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.DebounceFlow
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.tools.multithread.chunkedMapParallel
import ai.garrovio.types.api.Info
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * File system repository that keeps every version of an item in its own `<keyId>.<verId>.json` file.
 *
 * Loaded items are cached in memory by version ID and, for alive items, by key ID.
 */
@OptIn(ExperimentalAtomicApi::class)
abstract class RepositoryVersionsFS<KID, VID : Any, ITEM : Info<VID>>(
    private val lifetime: Lifetime,
    internal val repositoryPath: Path,
    protected val serializer: Json,
    private val kSerializer: KSerializer<ITEM>
) : IdRepository<VID, ITEM> {
    /**
     * repositoryMutex guards both maps; loadMutex only serializes the one-time load, and loaded is
     * checked both before and after taking it, so concurrent first callers load once.
     */
    private val repositoryMutex = Mutex()
    private val loadMutex = Mutex()
    private var loaded = AtomicBoolean(false)

    /**
     * verIdToItemMap keeps every loaded version, inactive ones included, while keyIdToAliveItemMap
     * keeps at most one active item per key.
     */
    private val verIdToItemMap = HashMap<VID, ITEM>(1024)
    private val keyIdToAliveItemMap = HashMap<KID, ITEM>(1024)
    /**
     * These hold the highest integer IDs seen so far, and new IDs come from incrementAndGet, so
     * after loading only "7.12.json" the next created item gets key 8 and version 13.
     */
    private var lastKeyId = AtomicInteger(0)
    private var lastVerId = AtomicInteger(0)

    // Garbage collector optimization
    private val garbageCollectorIdCache = Cache.Builder<Boolean, Set<KID>>()
        .maximumCacheSize(1)
        .expireAfterWrite(5.seconds)
        .build()

    /**
     * Hooks the subclass supplies; the integer conversions must match the numbers used in file
     * names, because paths, ID counters and garbage detection all rely on them.
     */
    protected abstract fun ITEM.isActive(): Boolean
    protected abstract fun ITEM.toKId(): KID
    protected abstract fun ITEM.toVId(): VID
    protected abstract fun KID.keyIdToInteger(): Int
    protected abstract fun Int.integerToKeyId(): KID
    protected abstract fun VID.verIdToInteger(): Int

    /**
     * Scans every loaded version linearly; the result follows HashMap order, not version order.
     */
    protected suspend fun getAllVersionForKey(keyId: KID): List<ITEM> {
        ensureLoaded()
        return repositoryMutex.withLock {
            verIdToItemMap.filterValues { it.toKId() == keyId }.values.toList()
        }
    }

    private suspend fun ensureLoaded() {
        if (!loaded.get()) loadMutex.withLock {
            if (loaded.get()) return
            val warnThreshold = 1.seconds
            // only slow loads are reported
            val onlyWarnings = true
            val mark = TimeSource.Monotonic.markNow()
            loadVersions()
            val loadDuration = mark.elapsedNow()
            if (loadDuration > warnThreshold) {
                logger.warn(RepositoryVersionsFSClosure(loadDuration, this))
            } else if (!onlyWarnings) {
                logger.debug(RepositoryVersionsFSClosure2(loadDuration, this))
            }
            // The flag is set only after loadVersions returns, so if loading throws, the next call
            // tries the whole load again.
            loaded.set(true)
        }
    }

    /**
     * The maps are cleared and the directory created under the lock, but files are decoded outside
     * it, and the lock is taken again for each item, so reads are not blocked by disk I/O.
     */
    private suspend fun loadVersions() {
        logger.debug { "Loading from $repositoryPath" }
        repositoryMutex.withLock {
            keyIdToAliveItemMap.clear()
            verIdToItemMap.clear()
            repositoryPath.createDirectoryIfNotExists()
        }
        lastKeyId.set(0)
        lastVerId.set(0)
        // Only keys with at least one numeric version are kept, and each key's versions are passed
        // on sorted newest first.
        getKeyIdToVerIdList()
            .filter { (_, verList) -> verList.isNotEmpty() }
            .map { (keyId, verList) ->
                val iterator = verList.iterator()
                var max = iterator.next()
                var previous: Int? = null
                while (iterator.hasNext()) {
                    val ver = iterator.next()
                    if (max < ver) {
                        previous = max
                        max = ver
                    }
                    if (ver > (previous ?: 0) && ver < max) {
                        previous = ver
                    }
                }
                // try to load the newest version first
                IdWithVersion(keyId, verList.sortedDescending())
            }
            .toList()
            .chunkedMapParallel(maxThreads = 2, chunkSize = 16, transform = RepositoryVersionsFSLoadVersionsClosure4(this))
            .filterNotNull()
            .forEach { (_, loaded) ->
                // fill caches
                @Suppress("UNCHECKED_CAST")
                val item = loaded as ITEM
                // Each non-null result goes into the version map, and also into the alive map when
                // active, so a key whose loaded item is inactive has no alive entry.
                val id = item.toVId()
                repositoryMutex.withLock {
                    if (item.isActive()) {
                        keyIdToAliveItemMap[item.toKId()] = item
                    }
                    verIdToItemMap[id] = item
                }
            }
    }

    /**
     * Tries the versions in list order and returns the first that decodes, paired with the key;
     * for versions [5, 3, 1], if 5 fails, 3 is tried next, and null comes back only when none
     * decode.
     */
    internal fun tryToLoadLastSerializableVersion(idWithVersion: IdWithVersion): Pair<Int, ITEM>? {
        var result: Pair<Int, ITEM>? = null
        val last = idWithVersion.versions.lastIndex
        for (index in idWithVersion.versions.indices) {
            val versionPath = idWithVersion.toPath(index)
            result = loadItemWithKey(versionPath, idWithVersion.id)
            if (result != null) {
                break
            }
            if (index + 1 != last) {
                logger.info { "Fail to deserialize item, path: $versionPath, try again previous version" }
            }
        }
        return result
    }

    private fun loadItemWithKey(path: Path, key: Int): Pair<Int, ITEM>? =
        loadItem(path)?.let { key to it }

    /**
     * The counters use maxOf, so parallel decoding in any order leaves them at the largest key and
     * version seen, never lower.
     */
    private fun loadItem(path: Path): ITEM? =
        path.safeDecodeItem(serializer, kSerializer, logErrorIfNull = true)?.also { item ->
            lastKeyId.accumulateAndGet(item.toKId().keyIdToInteger()) { a, b -> maxOf(a, b) }
            lastVerId.accumulateAndGet(item.toVId().verIdToInteger()) { a, b -> maxOf(a, b) }
        }

    // region Path helpers
    private fun IdWithVersion.toPath(index: Int = 0): Path =
        Path(repositoryPath, "$id.${versions[index]}.$EXTENSION")

    /**
     * Builds the on-disk name from the integer IDs, so key 7 version 12 becomes "7.12.json" under
     * the repository directory.
     */
    private fun ITEM.toPath(): Path =
        Path(repositoryPath, "${toKId().keyIdToInteger()}.${toVId().verIdToInteger()}.$EXTENSION")

    //endregion

    private fun getKeyIdToVerIdList(): Sequence<Pair<Int, List<Int>>> =
        repositoryPath.list().asSequence()
            .filter { it.isRegular(".$EXTENSION") }
            .mapNotNullTo(ArrayList<Pair<String, String>>(1024)) { path ->
                val pathSegments = path.name.split(".")
                // Only names with exactly three dot-separated parts count, so "7.12.json" gives
                // key "7" and version "12", while "7.12.bak.json" is ignored.
                if (pathSegments.size == 3) {
                    val (id, version, _) = pathSegments
                    id to version
                } else null
            } // keyId to verId
            .groupByTo(HashMap<String, MutableList<Pair<String, String>>>(128)) { (id, _) -> id }
            .asSequence()
            .mapNotNull { (id, verIdList) ->
                if (id.toIntOrNull() == null) {
                    null
                } else {
                    id.toInt() to verIdList.mapNotNull { it.second.toIntOrNull() }
                }
            }

    /**
     * Reads only the integer before the first dot of each JSON file, without checking the version
     * part; getGarbageIds compares this set with the alive keys.
     */
    private fun getAllKeyId(): Set<Int> =
        repositoryPath.list().asSequence()
            .filter { it.isRegular(".$EXTENSION") }
            .map { it.name.substringBefore(".") }
            .filter { it.isNotBlank() && it.toIntOrNull() != null }
            .map { it.toInt() }
            .toSet()

    /**
     * Prefers the alive item; when the key has none, for example after it was made inactive, the
     * loaded version with the highest integer version ID is returned, or null if none is loaded.
     */
    suspend fun getLastVersionOrNull(keyId: KID): ITEM? {
        ensureLoaded()
        return repositoryMutex.withLock {
            val cachedValue = keyIdToAliveItemMap[keyId]
            cachedValue ?: verIdToItemMap
                .filterValues { it.toKId() == keyId }.values
                .maxByOrNull { it.toVId().verIdToInteger() }
        }
    }

    /**
     * Returns only alive items; getAllWithDeleted below returns every loaded version instead.
     */
    override suspend fun getAll(): List<ITEM> {
        ensureLoaded()
        return repositoryMutex.withLock {
            keyIdToAliveItemMap.values.toList()
        }
    }

    suspend fun getAllWithDeleted(): List<ITEM> {
        ensureLoaded()
        return repositoryMutex.withLock {
            verIdToItemMap.values.toList()
        }
    }

    // region Create, Update, Delete
    protected suspend fun createAndSave(action: (keyId: Int, verId: Int) -> ITEM): ITEM {
        ensureLoaded()
        // Both IDs are drawn atomically before the lock, so concurrent creators get distinct IDs;
        // the file is written synchronously after the maps are updated and outside the lock.
        val newItem = action(lastKeyId.incrementAndGet(), lastVerId.incrementAndGet())
        repositoryMutex.withLock {
            keyIdToAliveItemMap[newItem.toKId()] = newItem
            verIdToItemMap[newItem.toVId()] = newItem
        }
        saveToFile(newItem)
        return newItem
    }

    /**
     * The new version gets the next global version ID; if it is inactive, the key leaves the alive
     * map, so it no longer appears in getAll.
     */
    protected suspend fun updateAndSave(oldVerId: VID, async: Boolean = true, action: (verId: Int) -> ITEM): ITEM {
        ensureLoaded()
        val newItem = action(lastVerId.incrementAndGet())
        repositoryMutex.withLock {
            if (newItem.isActive()) {
                keyIdToAliveItemMap[newItem.toKId()] = newItem
            } else {
                keyIdToAliveItemMap.remove(newItem.toKId())
            }
            // The old version is replaced only when it is loaded, using whatever
            // makeVersionInactive returns for it.
            verIdToItemMap[oldVerId]?.let { oldVer ->
                with(makeVersionInactive(oldVer)) {
                    verIdToItemMap[toVId()] = this
                }
            }
            verIdToItemMap[newItem.toVId()] = newItem
        }
        // Synchronous writes use ensureFileSavedOnFS, which leaves an existing file untouched; in
        // test mode this path also only logs.
        if (!async || turnOffFileSaving) {
            ensureFileSavedOnFS(newItem)
        } else {
            val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
            val msg = lazy { "Save repository item: ${newItem.toPath()}" }
            logger.debug(RepositoryVersionsFSClosure4(timeout, msg))
            try {
                // The emit is bounded by the subscription timeout; on timeout it logs, then throws
                // IllegalStateException carrying the exception message or the path text.
                withTimeout(timeout) {
                    saveFileFlow.emit(newItem)
                }
            } catch (e: TimeoutCancellationException) {
                logger.error(RepositoryVersionsFSClosure5(timeout, e, msg))
                error(e.message ?: "Error in emit with timeout($timeout): ${msg.value}")
            }
            logger.debug(RepositoryVersionsFSClosure6(timeout, msg))
        }
        return newItem
    }

    /**
     * Default returns the same item unchanged; subclasses can return a copy marked inactive, which
     * then replaces the old entry in the version map.
     */
    protected open fun makeVersionInactive(oldVer: ITEM): ITEM {
        return oldVer
    }
    // endregion

    fun canCollectGarbage(): Boolean = true

    protected fun saveToFile(item: ITEM) {
        saveToFile(item, ensureExisting = false)
    }

    internal fun ensureFileSavedOnFS(item: ITEM) {
        saveToFile(item, ensureExisting = true)
    }

    /**
     * Any exception while writing is logged and swallowed, so callers are not told that a save
     * failed; the sink opens with append false and overwrites an existing file.
     */
    private fun saveToFile(item: ITEM, ensureExisting: Boolean) {
        val path = item.toPath()
        if (turnOffFileSaving) {
            logger.info { "File was not saved because file saving is turned off, path: $path" }
            return
        }
        try {
            // With ensureExisting, a file already present is kept as it is, so this path writes
            // each version file at most once.
            if (ensureExisting && path.exists()) {
                return
            }
            logger.debug { "Saving repository version file: $path" }
            path.parent?.createDirectoryIfNotExists()
            SystemFileSystem.sink(path, false).use { rawSink ->
                rawSink.buffered().use { sink ->
                    sink.asOutputStream().use { output ->
                        serializer.encodeToStream(kSerializer, item, output)
                    }
                }
            }
        } catch (ex: Exception) {
            logger.error { "Can't save file $path, skip. Reason: ${ex.message}" }
        }
    }

    /**
     * Does not trigger the full load; on a cache miss it falls back to scanning the directory for
     * that single version.
     */
    override suspend fun getOrNull(id: VID): ITEM? {
        val cachedValue = repositoryMutex.withLock { verIdToItemMap[id] }
        return cachedValue ?: loadItemByVersionId(id)
    }

    /**
     * The match uses the VID's string form, so a version printing as 12 finds "7.12.json" under
     * any key, and the item found is cached like a loaded one.
     */
    private suspend fun loadItemByVersionId(version: VID) =
        repositoryPath.list().asSequence()
            .filter(RepositoryVersionsFSLoadItemByVersionIdFilePathClosure)
            .firstOrNull { it.name.endsWith(".$version.$EXTENSION") }
            ?.let { loadItem(it) }
            ?.also { newItem ->
                repositoryMutex.withLock {
                    if (newItem.isActive()) {
                        keyIdToAliveItemMap[newItem.toKId()] = newItem
                    }
                    verIdToItemMap[newItem.toVId()] = newItem
                }
            }

    override suspend fun delete(id: VID) {
        throw NotImplementedError()
    }

    /**
     * Key IDs that have version files on disk but no alive item. The result is cached for a few seconds.
     */
    suspend fun getGarbageIds(): Set<KID> {
        // The fast path reads the cache without the mutex; on a miss the set is built under the
        // lock through the cache's loader, so within five seconds callers share one result.
        val cachedValue = garbageCollectorIdCache.get(true)
        if (cachedValue != null) {
            return cachedValue
        }
        ensureLoaded()
        return repositoryMutex.withLock {
            garbageCollectorIdCache.get(true) {
                // Garbage is every key with files on disk but no alive item, so files for keys {1,
                // 2, 3} with only key 2 alive give {1, 3}.
                val notGarbageIds = keyIdToAliveItemMap.keys.mapTo(HashSet<Int>()) { it.keyIdToInteger() }
                getAllKeyId().minus(notGarbageIds).mapTo(HashSet<KID>()) { it.integerToKeyId() } // delete only old key IDs
            }
        }
    }

    open suspend fun sweepGarbage() { }

    /**
     * Clears the maps and recreates an empty directory under the lock; the ID counters and the
     * loaded flag stay as they are.
     */
    override suspend fun deleteAll() {
        repositoryMutex.withLock {
            keyIdToAliveItemMap.clear()
            verIdToItemMap.clear()
            repositoryPath.delete()
            repositoryPath.createDirectories()
        }
    }

    /**
     * Runs synchronously per key: all of a key's versions are decoded with the old serializer and
     * passed to convert, and the results are written with the overwriting save; the maps and
     * counters are not touched.
     */
    fun <OLD_ITEM> convertVersionFiles(oldSerializer: KSerializer<OLD_ITEM>, convert: (List<OLD_ITEM>) -> List<ITEM>) {
        if (!repositoryPath.exists()) {
            return
        }
        getKeyIdToVerIdList()
            .map { convertVersionFilesOfKey(it, oldSerializer) }
            .flatMap { convert(it) }
            .forEach { saveToFile(it) }
    }

    private fun <OLD_ITEM> convertVersionFilesOfKey(
        it: Pair<Int, List<Int>>,
        oldSerializer: KSerializer<OLD_ITEM>
    ): ArrayList<OLD_ITEM> {
        val keyId = it.first
        val versionList = it.second
        // Each version is wrapped as a single-version IdWithVersion, so index 0 of toPath yields
        // that version's file.
        return versionList.asSequence()
            .map { ver -> IdWithVersion(keyId, listOf(ver)).toPath() }
            .filter { it.isRegular(".$EXTENSION") }
            .mapNotNullTo(ArrayList<OLD_ITEM>()) { path ->
                try {
                    SystemFileSystem.source(path).use { rawSource ->
                        rawSource.buffered().use { source ->
                            source.asInputStream().use { input ->
                                serializer.decodeFromStream(oldSerializer, input)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // the file may already be in the current format
                    try {
                        // If the current serializer can read the file, it counts as already
                        // converted and yields null, so it is not converted twice; if both decodes
                        // fail, the first exception is logged.
                        SystemFileSystem.source(path).use { rawSource ->
                            rawSource.buffered().use { source ->
                                source.asInputStream().use { input ->
                                    serializer.decodeFromStream(kSerializer, input)
                                }
                            }
                        }
                        logger.warn { "File $path just converted" }
                        null
                    } catch (ex2: Exception) {
                        logger.error(ex) { "Can't read file $path" }
                        null
                    }
                }
            }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
        private const val EXTENSION = "json"

        /**
         * Shared by every repository instance through the companion, so turning on test mode stops
         * file writes in all of them.
         */
        private var turnOffFileSaving = false

        fun turnOnTestMode() {
            logger.info { "Turning ON Test Mode without file savings" }
            turnOffFileSaving = true
        }

        fun turnOffTestMode() {
            logger.info { "Turning OFF Test Mode, so now files saved" }
            turnOffFileSaving = false
        }
    }

    /**
     * Created lazily on the first asynchronous update and tied to the repository lifetime;
     * consecutive items with the same key wait SAVE_FILE_VERSION_DEBOUNCE, while an item for a
     * different key waits zero milliseconds.
     */
    private val saveFileFlow by lazy {
        DebounceFlow<ITEM, ITEM>(
            buildAppDefaultCoroutineScope("SaveFileFlow", logger, dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK),
            "SaveFileFlow",
            lifetime,
            { previous, current ->
                when (previous?.toKId() == current.toKId()) {
                    true -> GarrovioRepositoryTimeouts.SAVE_FILE_VERSION_DEBOUNCE
                    false -> 0.milliseconds
                }
            }
        ) { flow, _, _ ->
            flow.onEachWithTryCatch(logger, action = RepositoryVersionsFSSaveFileFlowClosure2x2x1(this@RepositoryVersionsFS))
        }
    }
}
