// Stands in for the settings of the Fivetran client; its URL points at this machine by default.
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/** Where the Fivetran REST API is, and the key and secret it is called with. */
@Serializable
data class FivetranClientConfig(
    val url: String = DEFAULT_URL,
    val apiKey: String = "",
    val apiSecret: String = "",
) {
    /** Whether no credentials are set, so Fivetran is not used directly. */
    fun isEmpty(): Boolean = apiKey.isBlank() || apiSecret.isBlank()

    companion object {
        const val DEFAULT_URL = "http://localhost:8095"

        fun empty() = FivetranClientConfig()
    }
}
