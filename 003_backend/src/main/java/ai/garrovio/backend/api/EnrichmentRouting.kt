/*
 * Registers two Ktor POST endpoints. Each one unwraps an AppApiRequest envelope, passes its data
 * to the query or autocomplete service, and wraps the result in an AppApiResponse. A
 * CommonAppException from the service becomes an error response rather than a success.
 */
package ai.garrovio.backend.api

import ai.garrovio.enrichment.api.EnrichmentMetaService
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.api.exceptions.AppApiException
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.exceptions.CommonAppException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

fun Route.enrichment(
    enrichmentService: EnrichmentService,
    enrichmentMetaService: EnrichmentMetaService,
) {
    post("/api/v1/enrichment/query") {
        val req = call.receive<AppApiRequest<EnrichmentRequest>>()
        // The id is read before the try, so success and error replies both echo the caller's
        // requestId.
        val id = req.requestId
        val resp: AppApiResponse<EnrichmentResponse> =
            try {
                AppApiResponse.success(id, enrichmentService.request(req.data))
            } catch (e: CommonAppException) {
                AppApiResponse.error(
                    id,
                    AppErrorDetails.create(AppApiException.createFromAppException(e), e),
                )
            }
        // Responds exactly once, with whichever envelope the try produced.
        call.respond(resp)
    }
    // Works the same way as the query route, but calls autocomplete on the meta service.
    post("/api/v1/enrichment/autocomplete") {
        val req = call.receive<AppApiRequest<EnrichmentMetaRequest>>()
        val id = req.requestId
        val resp: AppApiResponse<EnrichmentMetaResponse> =
            try {
                AppApiResponse.success(id, enrichmentMetaService.autocomplete(req.data))
            } catch (e: CommonAppException) {
                AppApiResponse.error(
                    id,
                    AppErrorDetails.create(AppApiException.createFromAppException(e), e),
                )
            }
        call.respond(resp)
    }
}
