/*
 * Boots the whole application from application.conf in Ktor's test host, then walks its API end to
 * end. The settings from appConfig point it at a local PostgreSQL server, skip flow population and
 * give it a new temp folder for user data. It checks the health and config answers and one GET
 * route of each routing file. It also checks refusals it expects: a 404, a 401, a config default,
 * and error bodies from paid services. It then opens the websocket for an acknowledgement, builds
 * a flow from a temp CSV, and exports and imports it twice.
 */
package ai.garrovio.backend.apps.embedded

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.api.types.webscoket.WebsocketServerMessages
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.config.MapApplicationConfig
import io.ktor.server.config.mergeWith
import io.ktor.server.testing.testApplication
import kotlin.io.path.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/**
 * Starts the application as `application.conf` lists its modules, against the local PostgreSQL server
 * (127.0.0.1:5432, user root) instead of the embedded one, with its data in a new folder.
 */
class EmbeddedApplicationTest {

    @OptIn(ExperimentalSerializationApi::class)
    @Test
    fun `the app starts, each routing file answers, the websocket acknowledges a connection and a new flow exports with its sample each time`() = testApplication {
        // appConfig makes a new temp data folder on each call, so each run starts with no user
        // data.
        environment { config = appConfig() }
        val client = createClient {
            // Websocket frames are CBOR-encoded, so sendSerialized and receiveDeserialized in the
            // websocket block use Cbor rather than JSON.
            install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Cbor) }
        }

        // Local wrappers over the private extensions below. getJson fails the test on any status
        // but 200; postJson checks nothing.
        suspend fun getJson(path: String) = client.getJson(path)
        suspend fun postJson(path: String, body: String) = client.postJson(path, body)

        // the start's own answers: the health check, the settings read from app.yaml, the flows
        assertEquals("ok", Json.parseToJsonElement(getJson("/health").bodyAsText()).jsonObject["status"]?.jsonPrimitive?.content)
        // The config object is kept to read one setting from it rather than only checking that the
        // route answers.
        val config = Json.parseToJsonElement(getJson("/api/v1/system/config").bodyAsText()).jsonObject
        // only the values apart from their defaults are sent: a development build says so
        assertEquals("true", config["developmentMode"]?.jsonPrimitive?.content)
        assertTrue(Json.parseToJsonElement(getJson("/api/v1/flow").bodyAsText()) is JsonArray)

        // one route of each routing file
        val onboarding = Json.parseToJsonElement(getJson("/api/v1/system/node-onboarding").bodyAsText()) as JsonArray
        assertTrue(onboarding.any { it.jsonObject["nodeType"]?.jsonPrimitive?.content == "Join" })
        assertTrue((Json.parseToJsonElement(getJson("/api/v1/prompts").bodyAsText()) as JsonArray).isNotEmpty())
        // Each bare getJson call only asserts a 200 answer; its body is never read.
        getJson("/api/v1/reports")
        getJson("/api/v1/driveItem/recent")
        getJson("/api/v1/flow-job/all")
        getJson("/api/v1/runtime/job-run")
        getJson("/api/v1/enrichment-api-keys")
        getJson("/api/v1/data-image/meta/1")
        getJson("/api/v1/repository/groups/find/any")
        getJson("/api/v1/repository/teams/find/any")
        getJson("/api/v1/user/migration-required")
        getJson("/api/v1/connectors/all")
        getJson("/api/v1/connectors-meta/preview/all")
        getJson("/api/v1/config/feature/flag/static")
        // These bypass the 200-checking helper: an unknown flow graph id must give 404, and ELT
        // settings without a login must give 401.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v1/design/flow-graph/999999").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v1/connectors/elt/settings?externalConnectorId=x").status)
        // An unknown key answers with the defaultValue the request itself sent.
        assertEquals(
            "fallback",
            postJson("/api/v1/config/value/string", """{"key":"no-such-key","defaultValue":"fallback"}""").bodyAsText(),
        )
        // the paid services refuse an unpaid account in their answer
        val usage = Json.parseToJsonElement(getJson("/api/v1/paygate/usage").bodyAsText()).jsonObject
        // The usage JSON is passed as the failure message, so a mismatch shows the whole answer;
        // data.ai.available must read 0.
        assertEquals("0", usage["data"]?.jsonObject?.get("ai")?.jsonObject?.get("available")?.jsonPrimitive?.content, usage.toString())
        val gpt = postJson(
            "/api/v1/gpt/chat-completion",
            """{"requestId":"r1","data":{"requestId":"r1","messages":[{"role":"user","content":"hi"}]}}""",
        )
        // The refusal comes as a 200 whose body holds an error object, not as an error status.
        assertEquals(HttpStatusCode.OK, gpt.status, gpt.bodyAsText())
        assertTrue(Json.parseToJsonElement(gpt.bodyAsText()).jsonObject["error"] is JsonObject, gpt.bodyAsText())
        val autocomplete = postJson(
            "/api/v1/enrichment/autocomplete",
            """{"requestId":"r2","data":{"providerId":"no-such-provider","queryId":"q","parameterId":"p"}}""",
        )
        // An unknown provider still gets a 200 answer; only the status is checked.
        assertEquals(HttpStatusCode.OK, autocomplete.status, autocomplete.bodyAsText())
        assertEquals(HttpStatusCode.OK, client.get("/auth/logout").status)

        // the websocket: a connection is acknowledged
        client.webSocket("/app-ws") {
            // The client opens with the init message, and the first frame back must be the
            // acknowledgement.
            sendSerialized(GarrovioWebsocketRequest(WebsocketClientMessages.WS_CONNECTION_INIT))
            val answer = receiveDeserialized<GarrovioSubscriptionResult>()
            assertEquals(WebsocketServerMessages.WS_CONNECTION_ACK, answer.messageType)
        }

        // each export of a new flow holds its sample, and imports as the same flow reading it
        val csv = createTempDirectory("garrovio-csv").resolve("sales.csv").apply { writeText("city,amount\nParis,3\nLyon,1\nNice,2\n") }
        // The CSV's path is the raw request body. The preview's fileDataImage id then creates the
        // drive item, whose id comes back as plain text.
        val preview = client.postJson("/api/v1/driveItem/create-preview", csv.toString()).json()
        val driveItemId = client.postJson("/api/v1/driveItem/create", """{"dataImageId":${preview.obj("fileDataImage")["id"]}}""").bodyAsText()
        // The stored data image is read back and embedded whole in the Source node below.
        val image = client.getJson("/api/v1/driveItem/$driveItemId").json().obj("fileDataImage")
        // Two nodes: a Source reading the drive item, and a Filter on it keeping rows with amount
        // under 2, which of the three rows is only Lyon (1).
        val nodes = """[{"type":"Source","id":"source","name":"Sales","dataImage":{"type":"drive","driveItemId":$driveItemId,"fileDataImage":$image}},""" +
            """{"type":"Filter","id":"filter","inputNode":{"nodeId":"source"},"filterExpression":"amount < 2"}]"""
        // flowId stays a JsonElement, so it is pasted unquoted into later request bodies and
        // paths.
        val flowId = client.postJson("/api/v1/flow/create", """{"name":"Sales","nodes":$nodes}""").json()["flowId"]

        // Reads the node list of a flow's design graph, expected to hold the source first and the
        // filter second.
        suspend fun graph(id: Any?) = client.getJson("/api/v1/design/flow-graph/$id").json().obj("flowGraph").obj("graph")["nodes"] as JsonArray
        // Two rounds, so a second export of the same flow must also carry its sample.
        repeat(2) {
            val archive = client.postJson("/api/v1/flow/export", """{"flowId":$flowId}""").bodyAsText()
            // The exported text goes into the data string as it is, with no escaping.
            val imported = client.postJson("/api/v1/flow/import", """{"name":"Imported","data":"$archive"}""").json()
            // An error field holding JSON null counts as no error.
            assertEquals(null, imported["error"]?.takeUnless { it is JsonNull }, imported.toString())
            val (source, filter) = graph(imported["flowId"]).map { it.jsonObject }
            // The imported filter node must equal the original flow's second node, field for
            // field.
            assertEquals(graph(flowId)[1], filter)
            // The imported source's fileLink path names the sample file that the import wrote.
            val sample = source.obj("dataImage").obj("fileLink")["filePath"]!!.jsonPrimitive.content
            // The sample's first line is dropped as a header; its rows come back with semicolon
            // separators, so the three CSV rows read Paris;3, Lyon;1, Nice;2.
            assertEquals(listOf("Paris;3", "Lyon;1", "Nice;2"), Path(sample).readLines().drop(1))
        }
    }

    /**
     * The map's values take precedence over application.conf, so these keys replace the file's db
     * and userData settings.
     */
    private fun appConfig() = ApplicationConfig("application.conf").mergeWith(
        MapApplicationConfig(
            "db.isEmbedded" to "false",
            "db.host" to "127.0.0.1",
            "db.port" to "5432",
            "db.username" to "root",
            "db.noPopulateFlow" to "true",
            "ktor.deployment.userData" to createTempDirectory("garrovio-app").toString(),
        )
    )

    // the API answers CBOR first, JSON when asked for it
    private suspend fun HttpClient.getJson(path: String): HttpResponse = get(path) { accept(ContentType.Application.Json) }.also {
        // Any status other than 200 fails the test, with the path and body in the message.
        assertEquals(HttpStatusCode.OK, it.status, "GET $path: ${it.bodyAsText()}")
    }

    /**
     * Unlike getJson, no status is checked, so callers can assert refusals themselves.
     */
    private suspend fun HttpClient.postJson(path: String, body: String): HttpResponse = post(path) {
        accept(ContentType.Application.Json)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Parses the whole body; a body that is not a JSON object throws.
     */
    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

    /**
     * getValue throws on a missing key, and jsonObject throws on a value that is not an object.
     */
    private fun JsonObject.obj(key: String): JsonObject = getValue(key).jsonObject
}
