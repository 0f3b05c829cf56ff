/*
 * Declares the suspending entry points of enrichment: one makes a provider query's call, the other
 * suggests possible values of a query parameter while the user sets the query up.
 */
package ai.garrovio.enrichment.api

import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse

/** Makes enrichment calls. */
interface EnrichmentService {
    suspend fun request(request: EnrichmentRequest): EnrichmentResponse
}

/** Helps the user set up enrichment queries. */
interface EnrichmentMetaService {
    suspend fun autocomplete(request: EnrichmentMetaRequest): EnrichmentMetaResponse
}
