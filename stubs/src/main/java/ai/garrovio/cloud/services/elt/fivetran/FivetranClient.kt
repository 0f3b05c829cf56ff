// Stands in for the Fivetran client: calls of the Fivetran REST API (v1) at the configured URL,
// which points at this machine by default.
package ai.garrovio.cloud.services.elt.fivetran

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.basicAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Sends requests to the Fivetran REST API and returns the `data` of their answers. */
class FivetranClient(
    private val config: FivetranClientConfig,
    private val client: HttpClient = HttpClient(CIO),
) {
    suspend fun get(path: String): JsonObject = call(HttpMethod.Get, path, null)

    suspend fun post(path: String, body: JsonObject): JsonObject = call(HttpMethod.Post, path, body)

    suspend fun patch(path: String, body: JsonObject): JsonObject = call(HttpMethod.Patch, path, body)

    suspend fun delete(path: String): JsonObject = call(HttpMethod.Delete, path, null)

    /** All the items of a paged list, following its cursors. */
    suspend fun getAll(path: String): List<JsonObject> {
        val items = mutableListOf<JsonObject>()
        var cursor: String? = null
        do {
            val query = "limit=1000" + (cursor?.let { "&cursor=$it" } ?: "")
            val page = get(if ('?' in path) "$path&$query" else "$path?$query")
            page["items"]?.jsonArray?.mapTo(items) { it.jsonObject }
            cursor = page.string("next_cursor")
        } while (cursor != null)
        return items
    }

    private suspend fun call(method: HttpMethod, path: String, body: JsonObject?): JsonObject {
        val response = client.request("${config.url.trimEnd('/')}/v1/$path") {
            this.method = method
            basicAuth(config.apiKey, config.apiSecret)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        val text = response.bodyAsText()
        check(response.status.isSuccess()) { "Fivetran ${method.value} $path failed: ${response.status} $text" }
        if (text.isBlank()) return JsonObject(emptyMap())
        return Json.parseToJsonElement(text).jsonObject["data"]?.jsonObject ?: JsonObject(emptyMap())
    }
}

/** The text value of a field, null when it is missing or null. */
internal fun JsonObject.string(key: String): String? =
    this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content

internal fun JsonObject.obj(key: String): JsonObject = (this[key] as? JsonObject) ?: JsonObject(emptyMap())

internal fun jsonOf(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(
    fields.filter { it.second != null }.associate { (key, value) -> key to toJson(value) }
)

private fun toJson(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> error("Unsupported JSON value: $value")
}
