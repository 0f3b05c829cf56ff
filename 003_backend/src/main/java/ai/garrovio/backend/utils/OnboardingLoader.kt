/*
 * Reads node onboarding descriptions from YAML files and caches them in a process-wide list. The
 * first call that decodes at least one file fills the cache, and later calls return it as is,
 * ignoring their path argument. Missing or undecodable files are logged and skipped, so the result
 * can be shorter than the path list or empty.
 */
package ai.garrovio.backend.utils

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.yaml
import ai.garrovio.backend.common.tools.files.ymlLogger
import ai.garrovio.types.onboarding.NodeOnboarding
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.builtins.nullable
import okio.source

object OnboardingLoader {

    /**
     * Both accessors return this same mutable instance, so callers hold a live view of the cache.
     */
    private val nodeOnboardings: MutableList<NodeOnboarding> = mutableListOf()

    fun getNodesOnboarding(nodesOnboardingDirectory: List<Path>): List<NodeOnboarding> {
        // An empty cache counts as not loaded, so if every file was missing or invalid, the next
        // call tries all paths again.
        if (nodeOnboardings.isEmpty()) {
            nodeOnboardings.addAll(
                nodesOnboardingDirectory.mapNotNull { path ->
                    if (path.exists()) {
                        // The nested use blocks close the stream, buffer and raw source in reverse
                        // order whether decoding succeeds or not.
                        SystemFileSystem.source(path).use { rawSource ->
                            rawSource.buffered().use { buffer ->
                                buffer.asInputStream().use { inputStream ->
                                    try {
                                        // The nullable serializer lets a document whose content is
                                        // YAML null decode to null, which mapNotNull drops like a
                                        // failed file.
                                        yaml.decodeFromSource<NodeOnboarding?>(
                                            deserializer = NodeOnboarding.serializer().nullable,
                                            source = inputStream.source()
                                        )
                                    } catch (e: Exception) {
                                        ymlLogger.warn { "Error while decoding $path: ${e.message}" }
                                        null
                                    }
                                }
                            }
                        }
                    } else {
                        ymlLogger.warn { "Requested file $path does not exist" }
                        null
                    }
                }
            )
        }

        return nodeOnboardings
    }

    /**
     * Returns the cache without loading anything; it stays empty until getNodesOnboarding has
     * decoded at least one file.
     */
    val nodesOnboarding get() = nodeOnboardings
}
