/*
 * Builds a one-line text from a method, a URL and an elapsed duration.
 */
package ai.garrovio.backend.repositories.flow

import kotlin.time.Duration

class FlowsRepositoryClientGetFlowVersionDescriptorsInlinedCallGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    /**
     * Narrows the declared Any result to String.
     */
    override fun invoke(): String {
        return "$method $apiUri during: $duration"
    }
}
