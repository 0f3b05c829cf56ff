/*
 * Builds a POST request to a path under the `apiUri` of `client` and sends it through the HTTP
 * client held by `receiver`, returning the response. The class is itself a suspend function taking
 * a `CoroutineScope`, so an instance can be passed wherever such a block is expected.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.common.http.Client
import ai.garrovio.report.ReportDescriptor
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

public class ReportsRepositoryClientUpdateReportInlinedCallPostOrThrowClosure(
	private val receiver: Client,
	private val client: Client,
	private val path: String,
	private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
	@OptIn(InternalAPI::class)
	override suspend fun invoke(scope: CoroutineScope): HttpResponse {
		val httpClient = receiver.client;
		// Plain concatenation with one slash, so `apiUri` "base" and `path` "r/7" give "base/r/7";
		// a slash already at either edge yields a double slash.
		val url = client.apiUri + "/" + path;
		val builder = HttpRequestBuilder();
		builder.method = HttpMethod.Post;
		builder.url(url);
		if (body != null) {
			// Same body handling as Ktor's setBody
			val subject = body;
			if (subject == null) {
				builder.body = NullBody;
				builder.bodyType = typeInfo<ReportDescriptor>();
			} else {
				// `OutgoingContent` is already encoded, so `bodyType` is cleared and it is sent as
				// is; any other object is tagged as `ReportDescriptor` so serialization can work
				// from that type.
				if (subject is OutgoingContent) {
					builder.body = subject;
					builder.bodyType = null;
				} else {
					builder.body = subject;
					builder.bodyType = typeInfo<ReportDescriptor>();
				}
			}
		}
		builder.method = HttpMethod.Post;
		// Runs the built request on `receiver`'s HTTP client and returns the response as received.
		return HttpStatement(builder, httpClient).execute();
	}
}
