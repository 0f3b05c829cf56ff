/*
 * Exposes connector metadata over HTTP by handing each request to the given ConnectorController
 * and sending back its result. The POST routes read a JSON body first, the GET routes take no
 * input, and the refresh route calls invalidateConnectorsMetaCache and answers with a bare 200 OK.
 */
package ai.garrovio.backend.api.connectors

import ai.garrovio.types.connectors.ColumnDBMetaRequest
import ai.garrovio.types.connectors.ConnectorMetaRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Route.connectorsMeta(connectorController: ConnectorController) {
    post("/api/v1/connectors-meta/db") {
        val connectorMetaRequests = call.receive<List<ConnectorMetaRequest>>()
        call.respond(connectorController.getDatabaseMeta(connectorMetaRequests))
    }
    post("/api/v1/connectors-meta/columns") {
        // The destructuring follows the order of ColumnDBMetaRequest's component functions, so
        // reordering its properties would swap these two values.
        val (connectorMetaRequests, sampleSettings) = call.receive<ColumnDBMetaRequest>()
        call.respond(connectorController.getColumnMetaInfo(connectorMetaRequests, sampleSettings))
    }
    get("/api/v1/connectors-meta/refresh") {
        // The invalidation runs before the OK is sent, so the client gets its reply only after the
        // call returns.
        connectorController.invalidateConnectorsMetaCache()
        call.respond(HttpStatusCode.OK)
    }
    get("/api/v1/connectors-meta/preview/all") {
        call.respond(connectorController.connectorsMetaPreview())
    }

    //warehouse meta
    get("/api/v1/connectors-meta/warehouse/preview/all") {
        call.respond(connectorController.warehouseMetaPreview())
    }
}
