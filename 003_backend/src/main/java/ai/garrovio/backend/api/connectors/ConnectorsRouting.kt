/*
 * Exposes the HTTP API for connectors by mapping each route onto a single ConnectorController call
 * and turning its result into a response. Read routes resolve the caller's user id through
 * UserManager on every request, while create, update, test and ping pass only the posted
 * ConnectorMeta. Delete takes the user id from the session instead. Null or false controller
 * results become plain-text 404 or 400 replies, and the optional "type" query filter is parsed by
 * the private helper below.
 */
package ai.garrovio.backend.api.connectors

import ai.garrovio.backend.api.connectorId
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.connectors.ConnectorDelegateType
import ai.garrovio.types.connectors.ConnectorMeta
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions

fun Route.connectors(connectorController: ConnectorController, userManager: UserManager) {
    // Kept as a lambda so that each handler looks the user up when the request runs, not once when
    // the routes are registered; it yields null when getUser returns no user.
    val currentUserId: suspend () -> String? = { userManager.getUser()?.userId }

    get("/api/v1/connectors/count") {
        // The count is filtered only by the delegate type; no user id is passed here.
        val type = connectorDelegateType()
        call.respond(connectorController.getConnectorsCount(type))
    }

    get("/api/v1/connectors/all/warehouses-by-user") {
        val connectors = connectorController.loadAllWarehousesByUser(currentUserId())
        call.respond(connectors)
    }

    get("/api/v1/connectors/all") {
        // This route ignores any "type" query parameter and always asks for ANY.
        val connectors = connectorController.loadAllConnectors(currentUserId(), ConnectorDelegateType.ANY)
        call.respond(connectors)
    }

    get("/api/v1/connectors/descriptors") {
        val type = connectorDelegateType()
        val connectors = connectorController.loadAllConnectorDescriptors(currentUserId(), type)
        call.respond(connectors)
    }

    get("/api/v1/connectors/descriptors/{connectorId}") {
        // Ktor ranks constant path segments above parameters, so paths such as "/count" or "/all"
        // never reach the {connectorId} routes.
        val connectorId = call.connectorId
        val descriptor = connectorController.getConnectorDescriptor(currentUserId(), connectorId)
        if (descriptor == null) {
            call.respondText("404: connector not found", status = HttpStatusCode.NotFound)
        } else {
            call.respond(descriptor)
        }
    }

    get("/api/v1/connectors/{connectorId}") {
        val connectorId = call.connectorId
        val connector = connectorController.getConnectorMeta(currentUserId(), connectorId)
        if (connector == null) {
            call.respondText("404: connector not found", status = HttpStatusCode.NotFound)
        } else {
            call.respond(connector)
        }
    }

    post("/api/v1/connectors/create") {
        // The request body must deserialize into ConnectorMeta before the controller is called.
        val meta = call.receive<ConnectorMeta>()
        val createdMeta = connectorController.createConnector(meta)
        // A null result from the controller is reported as 400, not 404.
        if (createdMeta != null) {
            call.respond(createdMeta)
        } else {
            call.respondText("400: connector creation was failed", status = HttpStatusCode.BadRequest)
        }
    }

    post("/api/v1/connectors/update") {
        val meta = call.receive<ConnectorMeta>()
        val updatedMeta = connectorController.updateConnector(meta)
        if (updatedMeta != null) {
            call.respond(updatedMeta)
        } else {
            call.respondText("400: update of connector was failed", status = HttpStatusCode.BadRequest)
        }
    }

    post("/api/v1/connectors/test") {
        val connectorMeta = call.receive<ConnectorMeta>()
        val testInfo = connectorController.testConnector(connectorMeta)
        if (testInfo != null) {
            call.respond(testInfo)
        } else {
            call.respondText("400: test of connector was failed", status = HttpStatusCode.BadRequest)
        }
    }

    post("/api/v1/connectors/test/ping") {
        val connectorMeta = call.receive<ConnectorMeta>()
        // Whatever pingConnector returns is sent as is, with no failure branch.
        call.respond(connectorController.pingConnector(connectorMeta))
    }

    delete("/api/v1/connectors/{connectorId}") {
        // The user id comes from the session cookie rather than UserManager, so it is null when no
        // session is present.
        val session: UserSession? = call.sessions.get()
        val connectorId = call.connectorId
        val deleted = connectorController.deleteConnector(session?.userId, connectorId)
        // A false result, whatever its cause, becomes 400.
        if (deleted) {
            call.respond(HttpStatusCode.OK)
        } else {
            call.respondText("400: delete of connector was failed", status = HttpStatusCode.BadRequest)
        }
    }

    get("/api/v1/connectors/permissions/{connectorId}") {
        val connectorId = call.connectorId

        val uiPermissions = connectorController.getUiPermissions(connectorId)

        if (uiPermissions != null) {
            call.respond(uiPermissions)
        } else {
            call.respondText("404: permissions not found", status = HttpStatusCode.NotFound)
        }
    }

    post("/api/v1/connectors/permissions/{connectorId}") {
        val permissions = call.receive<PermissionsDelta>()
        val connectorId = call.connectorId

        val uiPermissions = connectorController.updatePermissions(connectorId, permissions)

        // respondNullable sends the controller's result even when it is null, so this route never
        // produces the 404 that the GET route does.
        call.respondNullable(uiPermissions)
    }
}

// Reads the "type" query parameter; missing or unknown values fall back to ANY.
private fun RoutingContext.connectorDelegateType() =
    call.parameters["type"]?.let { type ->
        try {
            // valueOf matches constant names exactly, so "?type=any" throws here and then falls
            // back to ANY by way of the null.
            ConnectorDelegateType.valueOf(type)
        } catch (e: Exception) {
            null
        }
    } ?: ConnectorDelegateType.ANY
