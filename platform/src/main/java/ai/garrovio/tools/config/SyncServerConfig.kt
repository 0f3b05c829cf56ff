package ai.garrovio.tools.config

import kotlinx.serialization.Serializable

/** Where the sync server is, and the key the app sends it; a blank [url] means no sync server is used. */
@Serializable
data class SyncServerConfig(
    val url: String = "",
    val apiKey: String = "",
)
