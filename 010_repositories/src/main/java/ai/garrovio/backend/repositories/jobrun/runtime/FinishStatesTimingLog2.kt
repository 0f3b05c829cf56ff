/*
 * Formats the method, URI and elapsed Duration into a timing message, only when invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

public class FinishStatesTimingLog2(private val duration: Duration, private val method: String, private val apiUri: String) :
    () -> Any? {
    override operator fun invoke(): Any? = "$method $apiUri during: $duration"
}
