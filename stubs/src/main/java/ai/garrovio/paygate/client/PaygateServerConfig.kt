// Stands in for the settings of the paygate billing server client.
package ai.garrovio.paygate.client

import kotlinx.serialization.Serializable

/** Where the paygate billing server is, and the key the application calls it with. */
@Serializable
data class PaygateServerConfig(
    val url: String = "",
    val apiKey: String = "",
)
