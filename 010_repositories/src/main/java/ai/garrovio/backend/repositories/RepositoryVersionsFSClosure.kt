/*
 * Lazily builds a message naming the repository path whose versions were loaded and how long it
 * took.
 */
package ai.garrovio.backend.repositories

import kotlin.time.Duration

class RepositoryVersionsFSClosure(private val duration: Duration, private val fs: RepositoryVersionsFS<*, *, *>) :
    () -> Any? {
    override fun invoke(): Any? = "Loading versions from ${fs.repositoryPath}, took: $duration"
}
