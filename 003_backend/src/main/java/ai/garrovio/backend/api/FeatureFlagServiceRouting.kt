/*
 * Exposes FeatureFlagService as Ktor routes. The POST and PUT handlers deserialize the body into
 * the matching request type, pass it to one service method and respond with its result, while the
 * GET handler takes no input.
 */
package ai.garrovio.backend.api

import ai.garrovio.sentinel.FeatureFlagService
import ai.garrovio.sentinel.StaticFeatureFlags
import ai.garrovio.sentinel.flag.FeatureFlag
import ai.garrovio.sentinel.flag.FeatureFlagRequest
import ai.garrovio.sentinel.quota.FeatureQuota
import ai.garrovio.sentinel.quota.FeatureQuotaRequest
import ai.garrovio.sentinel.quota.UseFeatureQuotaRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

fun Route.featureFlagServiceRouting(
    featureFlagService: FeatureFlagService,
) {

    post("/api/v1/config/feature/flag") {
        // If the body cannot be turned into a FeatureFlagRequest, receive throws and the service
        // is never called.
        val request = call.receive<FeatureFlagRequest>()
        val featureFlag = featureFlagService.getFeatureFlag(request)
        call.respond(featureFlag)
    }

    post("/api/v1/config/feature/quota") {
        val request = call.receive<FeatureQuotaRequest>()
        val featureQuota = featureFlagService.getFeatureQuota(request)
        call.respond(featureQuota)
    }

    // Uses the same path as the quota POST above, but PUT goes to useFeatureQuota instead of
    // getFeatureQuota.
    put("/api/v1/config/feature/quota") {
        val request = call.receive<UseFeatureQuotaRequest>()
        val featureQuota = featureFlagService.useFeatureQuota(request)
        call.respond(featureQuota)
    }

    get("/api/v1/config/feature/flag/static") {
        // Reads no body or parameters, so the result never depends on what the caller sends.
        val staticFeatureFlags = featureFlagService.loadStaticFeatureFlags()
        call.respond(staticFeatureFlags)
    }
}
