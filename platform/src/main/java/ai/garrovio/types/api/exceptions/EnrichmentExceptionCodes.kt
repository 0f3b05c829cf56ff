package ai.garrovio.types.api.exceptions

/** Error codes of enrichment failures. */
object EnrichmentExceptionCodes {
    /** The enrichment request has no usable API key. */
    const val TOKENS_API_KEY_ERROR = 6001001
}
