/*
 * Lazily produces a message for one loaded page, giving its page number, page size and load
 * duration.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import kotlin.time.Duration

class RuntimeTableLoaderClosure3(
    private val duration: Duration,
    private val currentPage: Int,
    private val pageSize: Int,
) : () -> Any {
    override fun invoke(): Any {
        return "Loaded $currentPage page ($pageSize elements) in $duration"
    }
}
