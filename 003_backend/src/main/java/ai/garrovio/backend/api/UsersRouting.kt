/*
 * Registers three read-only GET endpoints, each delegating to one injected service and sending its
 * result straight back as the response.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.migration.MigrationService
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.users(
    userManager: UserManager,
    migrationService: MigrationService,
    shareManager: ShareManager
) {
    get("/api/v1/user") {
        val user = userManager.getUser()
        // A null user yields an empty-string body with the default status, not 404.
        call.respond(user ?: "")
    }

    get("/api/v1/user/by-email") {
        val email = call.parameter("email")

        // The email is lowercased before lookup, so mixed-case queries match the same user.
        val user = shareManager.getUserByEmail(email.lowercase())
        if (user == null) {
            call.respond(HttpStatusCode.NotFound)
        } else {
            call.respond(user)
        }
    }

    get("/api/v1/user/migration-required") {
        val isMigrationRequired = migrationService.isMigrationRequired()
        // The raw boolean is the whole response body.
        call.respond(isMigrationRequired)
    }
}
