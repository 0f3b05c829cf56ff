/*
 * Deferred message supplier that formats the "EXECUTE Runtime" text from identification and
 * duration each time it is invoked.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import kotlin.time.Duration

public class LocalJobRunExecutorClosure4(
    private val duration: Duration,
    private val identification: String
) : () -> Any? {
    override fun invoke(): Any {
        return "EXECUTE Runtime $identification: time ${duration}"
    }
}
