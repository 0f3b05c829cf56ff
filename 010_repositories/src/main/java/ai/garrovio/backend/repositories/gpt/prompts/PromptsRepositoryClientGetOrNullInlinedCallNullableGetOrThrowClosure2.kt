/*
 * Formats method, apiUri and duration into one line, for example "GET /prompts during: 2s",
 * returned as Any.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import kotlin.time.Duration

class PromptsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): Any {
        return "$method $apiUri during: $duration"
    }
}
