/*
 * Builds, only when invoked, a message reporting how long loading the graph memory meta took.
 */
package ai.garrovio.backend.repositories.graphmemory

import kotlin.time.Duration

public class GraphMemoryRepositoryFSClosure2(
    private val duration: Duration,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Loading Graph Memory Meta took: $duration"
    }
}
