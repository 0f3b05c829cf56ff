/*
 * Builds an ExternalAPIRowProcessor from a request template whose URL, header and body contain
 * {Name} and {Age} placeholders. It sends two rows through HttpExternalNodeClient to a
 * LocalHttpServer, one answered with 200 and one with 500, and checks the recorded requests and
 * the dictionary entry for each row.
 */
package ai.garrovio.external.calls

import ai.garrovio.api.clients.external.HttpExternalNodeClient
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.external.calls.processors.row.ExternalAPIRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.graph.nodes.ExternalAPIInfo
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** An external API node's rows made into requests to a stand-in server, and its answers into the node's dictionary. */
class ExternalApiRowProcessorTest {
    /**
     * Note appears in no placeholder, so it is not part of the request.
     */
    private val columns = listOf(CompiledField("Name", PrimitiveType.String), CompiledField("Age", PrimitiveType.Integer), CompiledField("Note", PrimitiveType.String))

    @Test
    fun `each row fills the request's columns and its answer or failure is kept by the row's values`() = runBlocking<Unit> {
        // The row whose path ends in the second row's name gets a 500. Every other row gets its
        // request body echoed back inside an "echo" object.
        LocalHttpServer { path, _, body ->
            if (path.endsWith("/Bob")) 500 to """{"error":"down"}""" else 200 to """{"echo":$body}"""
        }.use { server ->
            val request = ExternalApiRequest(
                method = "POST",
                url = "${server.url}/people/{Name}?age={Age}",
                headers = mapOf("X-Name" to "{Name}"),
                body = """{"name": "{Name}", "age": {Age}}""",
            )
            val client = HttpExternalNodeClient(HttpClient(CIO))
            // The lambda is what sends each filled request, here through the real HTTP client.
            val processor = ExternalAPIRowProcessor(ApiRowProcessorConfig(ExternalAPIInfo(request)), columns) { client.executeApiRequest(it) }

            // Values are given in column order, with Age passed as a Long to match its Integer
            // column.
            val ann = processor.processRow(0, listOf("Ann \"A\" Lee", 31L, "unused"), 2).dictionaryEntries.single()
            val bob = processor.processRow(1, listOf("Bob", 40L, "unused"), 2).dictionaryEntries.single()

            // Values in the URL are percent-encoded, with space as %20 and quote as %22. Values in
            // the body are inserted with their quotes escaped as JSON. Age is inserted unquoted in
            // both places.
            assertEquals(
                listOf(
                    """POST /people/Ann%20%22A%22%20Lee?age=31 {"name": "Ann \"A\" Lee", "age": 31}""",
                    """POST /people/Bob?age=40 {"name": "Bob", "age": 40}""",
                ),
                server.requests,
            )
            // Only the values the request used are kept, as strings in column order, so Note is
            // dropped.
            assertEquals(listOf("Ann \"A\" Lee", "31"), ann.inputValues.toList())
            assertEquals("""{"echo":{"name": "Ann \"A\" Lee", "age": 31}}""", ann.outputValue)
            assertEquals(listOf("Bob", "40"), bob.inputValues.toList())
            // A failed call leaves the output empty and records a status that begins with
            // "Failed".
            assertEquals("", bob.outputValue)
            assertEquals(true, bob.status.startsWith("Failed"))
        }
    }
}
