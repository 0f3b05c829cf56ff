/*
 * Sends an HTTP DELETE as a suspendable function object, so a caller can run it in a coroutine
 * scope and get the raw response.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.api.team.TeamInvite
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class TeamsRepositoryClientClosure(
	private val http: Client,
	private val api: Client,
	private val path: String,
	private val body: TeamInvite?
) : suspend (CoroutineScope) -> HttpResponse {
	/**
	 * The URL comes from api's apiUri joined to path by a slash, yet the request goes out through
	 * http's client.
	 */
	override suspend fun invoke(scope: CoroutineScope): HttpResponse =
		http.client.delete("${api.apiUri}/$path") {
			// The body is only attached when one was given
			this@TeamsRepositoryClientClosure.body?.let { setBody(it) }
		}
}
