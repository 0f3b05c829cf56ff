/*
 * Performs one GET request as a suspending function value: the URL is apiClient's apiUri and path
 * joined by a slash, the HTTP client comes from clientHolder, and a non-null body is attached.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.common.http.Client

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

import kotlinx.coroutines.CoroutineScope

internal class UserFunctionsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(
	private val clientHolder: Client,
	private val apiClient: Client,
	private val path: String,
	private val body: Any?,
)
	: suspend (CoroutineScope) -> HttpResponse
{

	@OptIn(InternalAPI::class)
	override suspend fun invoke(p1: CoroutineScope): HttpResponse =
		clientHolder.client
			.get("${apiClient.apiUri}/$path") {
				// The qualified this selects the constructor field, because a bare body inside the
				// builder lambda would name the request's own body property; a null body sends
				// none.
				this@UserFunctionsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure.body?.let {
					this.body = it
					// Outgoing content carries its own type; anything else is typed as Unit
					bodyType = if (it is OutgoingContent) null else typeInfo<Unit>()
				}
			}
}
