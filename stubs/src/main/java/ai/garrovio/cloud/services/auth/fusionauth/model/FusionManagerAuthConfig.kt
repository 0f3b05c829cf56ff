// Stands in for the settings of the FusionAuth user manager client; its URL points at this machine.
package ai.garrovio.cloud.services.auth.fusionauth.model

import kotlinx.serialization.Serializable

/** Where the FusionAuth server is, and the API key its users are managed with. */
@Serializable
data class FusionManagerAuthConfig(
    val url: String = "http://localhost:9011",
    val apiKey: String = "",
)
