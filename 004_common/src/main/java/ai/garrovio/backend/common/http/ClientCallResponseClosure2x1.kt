/*
 * Wraps a request function as a suspend lambda taking a coroutine scope, which calls that function
 * with the receiver's HttpClient and returns its raw response unchanged.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class ClientCallResponseClosure2x1(private val callMethod: suspend (HttpClient) -> HttpResponse, private val receiver: Client) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpResponse = callMethod(receiver.client)
        return httpResponse
    }
}
