/*
 * Function object whose invocation builds a message from the repository path and the load
 * duration.
 */
package ai.garrovio.backend.repositories

import kotlin.time.Duration

class RepositoryFSClosure2(private val duration: Duration, private val fs: RepositoryFS<*, *>): () -> Any {
    override fun invoke(): Any {
        return "Loading from ${fs.repositoryPath}, took: $duration"
    }
}
