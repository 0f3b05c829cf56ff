/*
 * Sends an HTTP POST through receiver's Ktor client to repositoryClient's apiUri plus "/" plus
 * path and returns the raw HttpResponse; a null body posts with no body set.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientClosure9(
    private val receiver: Client,
    private val repositoryClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.post("${repositoryClient.apiUri}/$path") {
            // Ready-made content is sent as is; any other body is typed as String
            this@JobRunsRepositoryClientClosure9.body?.let { if (it is OutgoingContent) setBody(it) else setBody(it, typeInfo<String>()) }
        }
}
