/*
 * Completes a query parameter's value from its possible values. An unknown query or parameter
 * throws CommonAppException; otherwise the values containing the trimmed text are returned.
 */
package ai.garrovio.enrichment

import ai.garrovio.enrichment.api.EnrichmentMetaService
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.types.api.exceptions.CommonAppException

/** Completes the values of query parameters from their possible values. */
class EnrichmentMetaController(
    private val providerUtils: EnrichmentProviderUtils,
) : EnrichmentMetaService {

    override suspend fun autocomplete(request: EnrichmentMetaRequest): EnrichmentMetaResponse {
        val query = providerUtils.getQuery(request.providerId, request.queryId)
            ?: throw CommonAppException("Enrichment query ${request.providerId.id}/${request.queryId.id} is not known")
        val parameter = query.queryParameters.firstOrNull { it.id == request.parameterId }
            ?: throw CommonAppException("Enrichment query ${query.name} has no parameter ${request.parameterId}")
        val text = request.text.trim()
        // The match ignores case, and an empty text matches every value.
        val matching = parameter.possibleValues.filter { it.contains(text, ignoreCase = true) }
        // Values that start with the text come first, then those that only contain it, each
        // keeping its order: "par" gives "Paris" before "Sparta".
        val (starting, containing) = matching.partition { it.startsWith(text, ignoreCase = true) }
        // A negative limit gives an empty list.
        return EnrichmentMetaResponse((starting + containing).take(request.limit.coerceAtLeast(0)))
    }
}
