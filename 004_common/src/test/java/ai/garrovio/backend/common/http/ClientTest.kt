/*
 * Checks the shared repository Client through a small subclass typed by SampleInfo, over a mock
 * engine that records every request and answers as each test decides. The HttpClient has
 * expectSuccess, a JSON content type on every request, and JSON content negotiation. One test
 * covers the item's repository path and HTTP methods. Another covers error statuses that become
 * BackendException with the server's text. The last covers how each helper treats an empty body.
 */
package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.reflect.typeOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Test

@Serializable
data class SampleInfo(val id: String, val size: Int)

/** A repository client as the repositories write them: typed by its item, calling the protected helpers. */
class SampleRepositoryClient(client: HttpClient) : Client(client, typeOf<SampleInfo>()) {
    /**
     * Each method wraps one protected helper, so the tests pin its contract. On an empty answer
     * get and delete throw, find gives null, all gives an empty list, and update gives a
     * successful Result.
     */
    suspend fun get(id: String): SampleInfo = callGetOrThrow("get/$id")
    suspend fun find(id: String): SampleInfo? = callNullableGetOrThrow("get/$id")
    suspend fun all(): List<SampleInfo> = callGetList("getAll")
    suspend fun create(item: SampleInfo): SampleInfo = callPostOrThrow<SampleInfo, SampleInfo>("create", item)
    suspend fun update(item: SampleInfo): Result<Unit> = callPutWithoutResponse("update", item)
    suspend fun delete(id: String) = callDeleteOrThrow("delete/$id")
}

class ClientTest {
    /**
     * Every request the mock engine receives, in order; JUnit makes a new test instance per test
     * method, so the list starts empty in each test.
     */
    private val requests = mutableListOf<HttpRequestData>()

    private fun client(answer: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) = SampleRepositoryClient(
        HttpClient(MockEngine { request -> requests += request; answer(request) }) {
            // expectSuccess makes non-2xx statuses throw inside the HTTP client; the error test
            // checks that they reach callers as BackendException.
            expectSuccess = true
            defaultRequest { contentType(ContentType.Application.Json) }
            install(ContentNegotiation) { json() }
        }
    )

    private val jsonHeaders = headersOf(HttpHeaders.ContentType, "application/json")

    @Test
    fun `calls the repository path of its item type and decodes the answer`() = runBlocking<Unit> {
        // create answers with the very body it was sent, so its result checks both the encoding
        // and the decoding of the item.
        val client = client { request ->
            if (request.url.encodedPath.endsWith("create")) respond((request.body as TextContent).text, headers = jsonHeaders)
            else respond("""[{"id":"a","size":1},{"id":"b","size":2}]""", headers = jsonHeaders)
        }
        // The base path comes from the item type's simple name under /api/v1/Repository.
        assertEquals("/api/v1/Repository/SampleInfo", client.apiUri)
        assertEquals(listOf(SampleInfo("a", 1), SampleInfo("b", 2)), client.all())
        assertEquals(SampleInfo("c", 3), client.create(SampleInfo("c", 3)))
        assertEquals(listOf("/api/v1/Repository/SampleInfo/getAll", "/api/v1/Repository/SampleInfo/create"), requests.map { it.url.encodedPath })
        assertEquals(listOf("GET", "POST"), requests.map { it.method.value })
    }

    @Test
    fun `turns an error status into a BackendException with the server's message`() = runBlocking<Unit> {
        // The error answer is plain text; its text becomes the exception message and its status
        // the errorCode.
        val client = client { respond("no such item", HttpStatusCode.NotFound) }
        val error = assertFailsWith<BackendException> { client.get("x") }
        assertEquals(404, error.errorCode)
        assertEquals("no such item", error.message)
        assertFailsWith<BackendException> { client.delete("x") }
        // update reports the failure in its Result instead of throwing.
        assertTrue(client.update(SampleInfo("x", 0)).exceptionOrNull() is BackendException)
    }

    @Test
    fun `reads an empty answer as missing, empty, done or failed, by the helper's contract`() = runBlocking<Unit> {
        // An empty body with Content-Length 0, the same for every helper.
        val client = client { respond("", headers = headersOf(HttpHeaders.ContentLength, "0")) }
        assertFailsWith<EmptyResponseException> { client.get("x") }
        assertNull(client.find("x"))
        assertEquals(emptyList(), client.all())
        assertTrue(client.update(SampleInfo("x", 0)).isSuccess)
        assertFailsWith<EmptyResponseException> { client.delete("x") }
    }
}
