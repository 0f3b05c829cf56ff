package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

public class JobRunsRepositoryClientFinishStatesClosure2x1(
    private val http: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        http.client.post("${apiClient.apiUri}/${path}") {
            // The body is sent with the Unit type info; outgoing content is passed through as is
            body?.let { setBody(it, typeInfo<Unit>()) }
        }
}
