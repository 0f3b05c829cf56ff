/*
 * Thin helpers over Ktor config lookups: two fall back to a default string, empty unless given,
 * when a key is absent, and one throws with a caller-supplied message.
 */
package ai.garrovio.backend.common.config

import io.ktor.server.application.ApplicationEnvironment
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.config.tryGetString

fun ApplicationConfig.getValueOrDefault(
    key: String,
    default: String = "",
): String {
    return tryGetString(key) ?: default
}

fun ApplicationEnvironment.stringConfig(
    name: String,
    default: String = "",
): String {
    return config.getValueOrDefault(name, default)
}

fun ApplicationConfig.stringOrError(
    name: String,
    errorMessage: String,
): String {
    // Only a missing key triggers the error; an empty value is returned as is.
    return tryGetString(name) ?: throw IllegalArgumentException(errorMessage)
}
