package ai.garrovio.types.api.exceptions.enrichment

import ai.garrovio.types.api.exceptions.CommonAppException

/** An enrichment request refused for its API key or tokens. */
class EnrichmentAppRequestTokenException(
    message: String,
    errorCode: Int,
) : CommonAppException(message, errorCode)
