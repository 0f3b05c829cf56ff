/*
 * Lazily builds a one-line text naming an HTTP method, its URL and the given duration.
 */
package ai.garrovio.backend.repositories.groups.team

import kotlin.time.Duration

class TeamsRepositoryClientClosure3(
	private val duration: Duration,
	private val method: String,
	private val apiUri: String
) : () -> Any {
	override fun invoke(): Any =
		"$method $apiUri during: $duration"
}
