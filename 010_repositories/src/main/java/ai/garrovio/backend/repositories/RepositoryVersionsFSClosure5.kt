/*
 * Lazily builds the error message for an emit that hit its timeout, combining timeout, lazy text
 * and exception message.
 */
package ai.garrovio.backend.repositories

import kotlin.Lazy
import kotlin.time.Duration

import kotlinx.coroutines.TimeoutCancellationException

class RepositoryVersionsFSClosure5(
    private val timeout: Duration,
    private val e: TimeoutCancellationException,
    private val text: Lazy<*>
) : () -> Any? {
    /**
     * Reading text.value forces the lazy text only when the message is built.
     */
    override fun invoke(): Any? = "Error in emit with timeout($timeout): ${text.value}, error = ${e.message}"
}
