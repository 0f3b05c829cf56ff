/*
 * Builds, only when invoked, a text that names the request method, the base URI and the duration.
 */
package ai.garrovio.backend.repositories.graphmemory

import kotlin.time.Duration

class GraphMemoryRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(
	private val duration: Duration,
	private val method: String,
	private val apiUri: String
) : () -> Any {
	override fun invoke(): Any {
		return "$method $apiUri during: $duration"
	}
}
