/*
 * Adds four read-only GET endpoints under /api/v1/system. They return user functions, config, node
 * onboarding data and enrichment providers.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.enrichment.EnrichmentProviderResponse
import ai.garrovio.backend.utils.OnboardingLoader
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderStore
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.tools.config.GarrovioConfig
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.system(
    functionTable: FunctionTable
) {
    get("/api/v1/system/user-functions") {
        // Only this endpoint uses a value passed into the route setup. The other three read shared
        // objects each time a request arrives.
        call.respond(functionTable.userDefinedFunctions)
    }

    get("/api/v1/system/config") {
        call.respond(GarrovioConfig.toConfigClass())
    }
    get("/api/v1/system/node-onboarding") {
        call.respond(OnboardingLoader.nodesOnboarding)
    }

    get("/api/v1/system/enrichmentProvider") {
        // The provider list and the UI output-attribute config go out as one response object, so
        // both come in a single request.
        call.respond(
            EnrichmentProviderResponse(
                EnrichmentProviderStore.getEnrichmentProviders(),
                UIEnrichmentOutputAttributesStore.getConfig(),
            )
        )
    }
}
