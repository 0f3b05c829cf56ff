/*
 * Registers the Ktor routes for a user's external ELT connectors: setting and clearing the ELT
 * destination, setup, activation, refresh, reading and changing settings, and starting and pausing
 * sync. Every handler first gets the user id through getUserIdOrRespondUnauthorized and leaves
 * early when it is null. It then reads the connector id or external connector id from the call and
 * hands the work to ConnectorController. Boolean or nullable results become 200 or 400 with a text
 * body. The settings and sync handlers also catch any exception, log its message at info level and
 * answer 500.
 */
package ai.garrovio.backend.api.connectors

import ai.garrovio.backend.api.connectorId
import ai.garrovio.backend.api.externalConnectorId
import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions

private val logger: KLogger = KotlinLogging.logger {}

fun Route.externalELTConnectors(connectorController: ConnectorController) {

    post("/api/v1/connectors/elt/destination") {
        // On null the helper has already sent 401, so returning here keeps the handler from
        // answering a second time.
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        val connectorId = call.connectorId

        val result = connectorController.setELTUserDestination(userId, connectorId)

        if (result) {
            call.respond(HttpStatusCode.OK)
        } else {
            // The status is set before responding, because a plain string response would otherwise
            // go out with 200.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("400: fail to set elt user destination")
        }
    }


    delete("/api/v1/connectors/elt/destination") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@delete
        val connectorId = call.connectorId

        // Unlike the setter, this call takes the connector id before the user id, so keep that
        // order when editing.
        val result = connectorController.unsetELTUserDestination(connectorId, userId)

        if (result) {
            call.respond(HttpStatusCode.OK)
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("400: fail to unset elt user destination")
        }
    }



    post("/api/v1/connectors/elt/setup") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        // set up external connectors
        val request = call.receive<ExternalELTConnectorMetaRequest>()
        // The result destructures into a payload and a message. Success needs both a null message
        // and a non-null payload, so a payload that comes with a message is still answered with
        // 400.
        val (payload, message) = connectorController.setupExternalELTConnector(userId, request)
        if (message == null && payload != null) {
            call.respond(payload)
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            // When both values are null, for example, the client gets the fixed text instead of an
            // empty body.
            call.respond(message ?: "External ELT payload was null")
        }
    }



    get("/api/v1/connectors/elt/activate") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@get
        val externalConnectorId = call.externalConnectorId
        // A non-null result is sent back as the response body, and null is treated as failure.
        val result = connectorController.activateELTConnector(userId, externalConnectorId)
        if (result != null) {
            call.respond(result)
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("400: fail to activate elt connector")
        }
    }


    // refresh ELT connectors of the user
    post("/api/v1/connectors/elt/refresh") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        // The refresh covers the whole user and takes no connector id from the call.
        val result = connectorController.refreshELTConnectors(userId)
        if (result) {
            call.respond(HttpStatusCode.OK)
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("400: fail to refresh elt connectors")
        }
    }


    post("/api/v1/connectors/elt/settings") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        val externalConnectorId = call.externalConnectorId
        // The body is parsed only after the session check, so unauthenticated requests are
        // rejected before deserialization.
        val request = call.receive<ELTConnectorSettings>()
        try {
            // Any return value is ignored, so success here means only that no exception was
            // thrown.
            connectorController.modifyConnectorSettings(userId, externalConnectorId, request)
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            // Only the exception message is logged. The client gets a generic 500 body with no
            // details.
            logger.info { "Error on modifying external elt: ${e.message}" }
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("500: something went wrong")
        }
    }

    // fetch settings of external connector
    get("/api/v1/connectors/elt/settings") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@get
        val externalConnectorId = call.externalConnectorId
        try {
            val settings = connectorController.fetchConnectorSettings(userId, externalConnectorId)
            call.respond(settings)
        } catch (e: Exception) {
            logger.info { "Error on fetching external elt: ${e.message}" }
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("500: something went wrong")
        }
    }

    // start sync for external connector
    post("/api/v1/connectors/elt/start-sync") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        val externalConnectorId = call.externalConnectorId
        try {
            // Starting a sync uses the same controller call as the activate route, but answers
            // with a bare 200 instead of the result.
            val result = connectorController.activateELTConnector(userId, externalConnectorId)
            if (result != null) {
                call.respond(HttpStatusCode.OK)
            } else {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("400: fail to start sync for elt connector")
            }
        } catch (e: Exception) {
            logger.info { "Error on starting sync for external elt: ${e.message}" }
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("500: something went wrong")
        }
    }


    // pause sync for external connector
    post("/api/v1/connectors/elt/pause-sync") {
        val userId = getUserIdOrRespondUnauthorized() ?: return@post
        val externalConnectorId = call.externalConnectorId
        try {
            // As with settings changes, a pause counts as done when the call returns without
            // throwing.
            connectorController.pauseConnector(userId, externalConnectorId)
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            logger.info { "Error on pause sync for external elt: ${e.message}" }
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("500: something went wrong")
        }
    }

}


/**
 * Returns the session's user id, or sends 401 and returns null when no UserSession is stored.
 * Callers must stop on null, because the response has already been committed.
 */
private suspend fun RoutingContext.getUserIdOrRespondUnauthorized(): String? {
    val userSession = call.sessions.get<UserSession>()
    if (userSession == null) call.respond(HttpStatusCode.Unauthorized)
    return userSession?.userId
}
