/*
 * Lazily builds an error text naming the HTTP method and URL that were being called.
 */
package ai.garrovio.backend.repositories.groups.team

class TeamsRepositoryClientClosure4(
	private val method: String,
	private val apiUri: String
) : () -> Any {
	override fun invoke(): Any =
		"Error while calling a sync server: $method $apiUri"
}
