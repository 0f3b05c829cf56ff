/*
 * Per-call accessors for the authenticated user name, a request id and the app variant, taken from
 * the call's authentication and parameters.
 */
package ai.garrovio.backend.common.api

import ai.garrovio.tools.config.AppVariants
import ai.garrovio.tools.tools.idGenerator
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.auth.UserIdPrincipal

val ApplicationCall.userId: String
    get() = requireNotNull(authentication.principal<UserIdPrincipal>()).name

val ApplicationCall.requestId: String
    get() = parameters["requestId"] ?: idGenerator.generateId()

val ApplicationCall.appVariant: AppVariants
    get() {
        val name = parameters["appName"]
            ?: return AppVariants.Tabula

        // The match ignores case, so "TABULA" selects Tabula. Unknown or missing names fall back
        // to Tabula.
        return AppVariants.entries.firstOrNull { it.name.equals(name.lowercase(), true) } ?: AppVariants.Tabula
    }
