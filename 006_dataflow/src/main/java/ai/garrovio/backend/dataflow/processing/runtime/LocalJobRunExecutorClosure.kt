/*
 * Deferred message supplier that builds the "Processed Runtime" text from identification and
 * duration only when invoked.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import kotlin.time.Duration

public class LocalJobRunExecutorClosure(
    private val duration: Duration,
    private val identification: String
) : () -> Any? {
    override fun invoke(): Any {
        return "Processed Runtime $identification: time ${duration}"
    }
}
