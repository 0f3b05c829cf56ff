package ai.garrovio.tools.serialization

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/** Decodes this JSON text; text that does not decode is logged and gives null. */
fun <T> String.safeDecode(json: Json, kSerializer: KSerializer<T>): T? =
    try {
        json.decodeFromString(kSerializer, this)
    } catch (e: Exception) {
        logger.error(e) { "Can't decode ${kSerializer.descriptor.serialName}: ${e.message}" }
        null
    }

/** Decodes each JSON text, leaving out those that do not decode. */
fun <T> Iterable<String>.safeDecode(json: Json, kSerializer: KSerializer<T>): List<T> =
    mapNotNull { it.safeDecode(json, kSerializer) }
