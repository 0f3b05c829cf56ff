package ai.garrovio.api.clients.external

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/** Makes the requests of external API nodes in job runs. */
interface ExternalNodeClient {
    /** The answer's body; an answer that is not a success is an error. */
    suspend fun executeApiRequest(request: ExternalApiRequest): String
}

/** Makes the requests with [httpClient]. */
class HttpExternalNodeClient(private val httpClient: HttpClient) : ExternalNodeClient {
    override suspend fun executeApiRequest(request: ExternalApiRequest): String {
        val response = httpClient.request(request.buildHttpRequest())
        val body = response.bodyAsText()
        check(response.status.isSuccess()) { "${request.method} ${request.url} answered ${response.status}: ${body.take(200)}" }
        return body
    }
}
