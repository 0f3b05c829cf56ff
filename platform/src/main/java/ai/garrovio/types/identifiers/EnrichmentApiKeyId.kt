package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of an enrichment API key. Keys bought through the paygate carry negative ids. */
@Serializable
@JvmInline
value class EnrichmentApiKeyId(val id: Int) {
    /** Reads the id from its text form, as it comes in a request path. */
    constructor(id: String) : this(id.toInt())

    /** Whether the key was bought through the paygate rather than entered by a user. */
    fun isPaid(): Boolean = id < 0

    companion object {
        /** The key that demo flows use. */
        val DEMO_API_KEY = EnrichmentApiKeyId(0)
    }
}
