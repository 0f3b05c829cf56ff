/*
 * Packages one HTTP PUT of a FileDataImage as a suspending function object that returns the raw
 * response.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.backend.common.http.Client
import ai.garrovio.core.graph.dataimage.FileDataImage
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class FileParserClientClosure5(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: FileDataImage?
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The URL is owner's apiUri, a slash and path, so a path of "files" yields "<apiUri>/files",
     * while receiver's client sends it.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse = receiver.client.put("${owner.apiUri}/$path") {
        // A null image leaves the request without a body, and a non-null one goes to setBody.
        this@FileParserClientClosure5.body?.also { setBody(it) }
    }
}
