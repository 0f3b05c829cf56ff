/*
 * Persists one entity of type T as JSON in a single dot-prefixed file under dbPath: save
 * overwrites it, load reads it back, and remove deletes it. When turnedOn is false, every
 * operation does nothing and load returns null. Read and write failures are logged, not thrown.
 */
package ai.garrovio.backend.dataflow.store

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.delete
import ai.garrovio.sentinel.store.Store
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

abstract class StoreFS<T>(
    private val turnedOn: Boolean,
    private val serializer: Json,
    private val entitySerializer: KSerializer<T>,
    name: String,
    dbPath: Path
) : Store<T> {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * The file name is the store name with a leading dot, so name "token" with dbPath /data gives
     * /data/.token.
     */
    private val file: Path = Path(dbPath, ".${name}")

    override fun save(entity: T) {
        if (!turnedOn) return
        try {
            // The sink replaces any existing content, so only the most recently saved entity is
            // kept. Closing the nested use blocks flushes the buffer.
            SystemFileSystem.sink(file).use {
                it.buffered().use { buffer ->
                    buffer.asOutputStream().use {
                        serializer.encodeToStream(entitySerializer, entity, it)
                    }
                }
            }
        } catch (e: Exception) {
            // Only the path is logged, and the exception is not rethrown.
            logger.error { "Can't write file: $file" }
            return
        }
    }

    override fun load(): T? {
        if (!turnedOn) return null
        // With no file yet, or after remove, load returns null without opening anything.
        if (!file.exists()) return null
        try {
            SystemFileSystem.source(file).use {
                // The value is returned from inside the use blocks, which still close the streams
                // on the way out.
                return it.buffered().use { buffer ->
                    buffer.asInputStream().use {
                        serializer.decodeFromStream(entitySerializer, it)
                    }
                }
            }
        } catch (e: Exception) {
            // Read errors and JSON that does not match entitySerializer end up here.
            logger.error { "Exception while deserialization: ${e.message}" }
            return null
        }
    }

    override fun remove() {
        if (!turnedOn) return
        file.delete()
    }
}
