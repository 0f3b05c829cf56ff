package ai.garrovio.backend.common.config

import io.ktor.server.config.ApplicationConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val mergeJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * This value with the keys that the [namespace] section of [config] sets put over its own,
 * sub-sections over nested values; without such a section the value stays as it is.
 */
fun <T> T.mergeConfig(serializer: KSerializer<T>, namespace: String, config: ApplicationConfig): T {
    // a missing section fails differently by config kind (HOCON, map): either way nothing is merged
    val section = try {
        config.config(namespace).toMap()
    } catch (e: RuntimeException) {
        return this
    }
    if (section.isEmpty()) return this
    val merged = mergeJson.encodeToJsonElement(serializer, this).mergedWith(section.toJsonElement())
    return mergeJson.decodeFromJsonElement(serializer, merged)
}

private fun JsonElement.mergedWith(override: JsonElement): JsonElement =
    if (this is JsonObject && override is JsonObject) {
        JsonObject(this + override.mapValues { (key, value) -> this[key]?.mergedWith(value) ?: value })
    } else {
        override
    }

private fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
    is List<*> -> JsonArray(map { it.toJsonElement() })
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
