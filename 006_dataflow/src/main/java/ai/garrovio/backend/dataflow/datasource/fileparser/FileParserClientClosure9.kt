package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.backend.common.http.Client
import ai.garrovio.core.graph.dataimage.FileDataImage
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

// Sends a PUT to the given path under the API URI, with the body if there is one.
class FileParserClientClosure9(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: FileDataImage?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    // The path must not start with "/", since one is already inserted.
    return receiver.client.put(apiClient.apiUri + "/" + path) {
      // The qualified `this@` reads this class's body, not the request builder's own `body`; a
      // null body sends the PUT empty.
      this@FileParserClientClosure9.body?.let {
        setBody(it)
      }
    }
  }
}
