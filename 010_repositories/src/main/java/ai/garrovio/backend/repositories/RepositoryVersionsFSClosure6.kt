/*
 * Lazily builds a message reporting that an emit with the given timeout finished, forcing the lazy
 * text only when invoked.
 */
package ai.garrovio.backend.repositories

import kotlin.Lazy
import kotlin.time.Duration

class RepositoryVersionsFSClosure6(
    private val timeout: Duration,
    private val text: Lazy<*>
) : () -> Any? {
    override fun invoke(): Any? = "Finish to emit with timeout($timeout): ${text.value}"
}
