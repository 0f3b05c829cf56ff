package ai.garrovio.sentinel.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Asks for the remote value of [key]; [defaultValue] answers when the remote configuration has none. */
@Serializable
data class ConfigRequest(
    override val key: String,
    val defaultValue: JsonElement = JsonNull,
) : ConfigKey {
    override val request: ConfigRequest get() = this
}
