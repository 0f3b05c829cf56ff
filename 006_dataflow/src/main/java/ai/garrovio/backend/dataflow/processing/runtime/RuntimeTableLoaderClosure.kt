/*
 * Lazily produces a message giving how long a whole-table load took.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import kotlin.time.Duration

class RuntimeTableLoaderClosure(
    private val duration: Duration
) : () -> Any {
    override fun invoke(): Any {
        return "Loaded whole table in $duration"
    }
}
