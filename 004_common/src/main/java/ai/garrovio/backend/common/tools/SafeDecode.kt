package ai.garrovio.backend.common.tools

import ai.garrovio.backend.common.tools.files.isRegular
import ai.garrovio.backend.common.tools.files.readText
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * Reads this JSON file as an item; a file that cannot be read or decoded gives null, and is logged
 * (as an error when [logErrorIfNull], else as a warning).
 */
fun <T> Path.safeDecodeItem(json: Json, kSerializer: KSerializer<T>, logErrorIfNull: Boolean = false): T? =
    try {
        json.decodeFromString(kSerializer, readText())
    } catch (e: Exception) {
        if (logErrorIfNull) logger.error(e) { "Can't decode $this: ${e.message}" }
        else logger.warn { "Can't decode $this: ${e.message}" }
        null
    }

/** The items of the JSON files among these paths; the files that do not decode are left out. */
fun <T> Sequence<Path>.safeDecodePathCollection(json: Json, kSerializer: KSerializer<T>): Sequence<T> =
    filter { it.isRegular(".json") }.mapNotNull { it.safeDecodeItem(json, kSerializer) }
