/*
 * Registers Ktor routes under /api/v1/enrichment-api-keys that pass request bodies or path
 * parameters to EnrichmentApiKeysManager and send its results back as the response. The manager is
 * the only state the routes share, and no route depends on another being called first.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.datamanagers.EnrichmentApiKeysManager
import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Every handler below closes over this one manager instance.
 */
fun Route.enrichmentApiKeys(enrichmentApiKeysManager: EnrichmentApiKeysManager) {

    get("/api/v1/enrichment-api-keys") {
        call.respond(enrichmentApiKeysManager.findAll())
    }

    post("/api/v1/enrichment-api-keys") {
        val dto = call.receive<CreateEnrichmentApiKeyDTO>()
        call.respond(enrichmentApiKeysManager.createEnrichmentKey(dto))
    }

    put("/api/v1/enrichment-api-keys") {
        val dto = call.receive<UpdateEnrichmentApiKeyDTO>()
        call.respond(enrichmentApiKeysManager.updateEnrichmentKey(dto))
    }

    delete("/api/v1/enrichment-api-keys") {
        // The key id is read from the request body, not the path, so a DELETE must carry a body;
        // if the body is missing or malformed, receive fails before the manager is called.
        val id = call.receive<EnrichmentApiKeyId>()
        call.respond(enrichmentApiKeysManager.deleteEnrichmentKey(id))
    }

    get("/api/v1/enrichment-api-keys/all-not-empty-providers") {
        call.respond(enrichmentApiKeysManager.getAllNotEmptyProviders())
    }

    get("/api/v1/enrichment-api-keys/get-paid") {
        call.respond(enrichmentApiKeysManager.getPaidKeys())
    }

    get("/api/v1/enrichment-api-keys/get-by-provider/{enrichmentProviderId}") {
        val enrichmentProviderId = call.enrichmentProviderId
        val keys = enrichmentApiKeysManager.getByProvider(enrichmentProviderId)
        call.respond(keys)
    }

    get("/api/v1/enrichment-api-keys/permissions/{enrichmentApiKeyId}") {
        val enrichmentApiKeyId = call.enrichmentApiKeyId
        val uiPermissions: UiPermissions? = enrichmentApiKeysManager.getUiPermissions(enrichmentApiKeyId)
        // A missing permissions record is answered with a plain-text 404 instead of a serialized
        // null; return@get then ends the handler so the respond below does not run.
        if (uiPermissions == null) {
            call.respondText("404: permissions not found", status = HttpStatusCode.NotFound)
            return@get
        }
        call.respond(uiPermissions)
    }

    post("/api/v1/enrichment-api-keys/permissions/{enrichmentApiKeyId}") {
        val permissions = call.receive<PermissionsDelta>()
        val enrichmentApiKeyId = call.enrichmentApiKeyId
        val uiPermissions = enrichmentApiKeysManager.updatePermissions(enrichmentApiKeyId, permissions)
        // Unlike the GET route, a null result is not turned into a 404 but is passed straight to
        // respondNullable.
        call.respondNullable(uiPermissions)
    }

    get("/api/v1/enrichment-api-keys/count") {
        // Number of keys that have active enrichments
        val count = enrichmentApiKeysManager.getActiveEnrichmentsByKeys().size
        // This sends the size of the returned collection, so three entries give 3, not a total of
        // their enrichments.
        call.respond(count)
    }
}
