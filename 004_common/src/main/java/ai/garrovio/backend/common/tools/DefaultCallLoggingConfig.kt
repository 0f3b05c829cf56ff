/*
 * Sets Ktor call logging to a one-line format of status, method, HTTP version, path, processing
 * time and the authenticated user name if any, with default colors and static-content calls turned
 * off.
 */
package ai.garrovio.backend.common.tools

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.authentication
import io.ktor.server.plugins.calllogging.CallLoggingConfig
import io.ktor.server.plugins.calllogging.processingTimeMillis
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.httpMethod
import io.ktor.server.request.httpVersion
import io.ktor.server.request.path

private fun toLogClockString(request: ApplicationRequest): String {
    // Reading the time can throw IllegalStateException; that case is logged as -1ms.
    val requestTimeMs = try {
        request.call.processingTimeMillis()
    } catch (ex: IllegalStateException) {
        -1L
    }

    val httpMethod = request.httpMethod.value
    val userId = request.call.authentication.principal<UserIdPrincipal>()?.name

    val userIdLog = if (userId != null) "by userId=$userId" else ""

    return "$httpMethod(${request.httpVersion}) - ${request.path()} in ${requestTimeMs}ms $userIdLog "
}

fun CallLoggingConfig.defaultCallLoggingConfig() {
    format { call ->
        val requestLog = toLogClockString(call.request)

        // A null status logs as Unhandled, and a 302 Found also appends the Location header as the
        // redirect target.
        when(val status = call.response.status() ?: "Unhandled") {
            HttpStatusCode.Found -> "$status: $requestLog -> ${call.response.headers[HttpHeaders.Location]}"
            else -> "$status: $requestLog"
        }
    }
    disableDefaultColors()
    disableForStaticContent()
}
