/*
 * Serves HTTP routes for design runs, with each handler taking values from the call path or body
 * and delegating to the DesignRunManager passed into designRun. The graph reads turn any failure
 * into a 404 text reply, and export turns any failure into a bare 500. Node updates always answer
 * with an AppApiResponse that echoes the request id and carries either data or error details.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.api.exceptions.AppApiException
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

private val logger = KotlinLogging.logger { }
fun Route.designRun(designRunManager: DesignRunManager) {

    get("/api/v1/design/flow-graph/{flowId}") {
        try {
            // Any exception from this lookup ends in the 404 below, not only one for a missing
            // flow.
            val flowVersion: FlowGraphWithMetaMemory = designRunManager.getFlowVersion(call.flowId)
            call.respond(flowVersion)
        } catch (e: Exception) {
            logger.warn(e) { e.message }
            call.respondText("404: flow not found", status = HttpStatusCode.NotFound)
        }
    }

    get("/api/v1/design/flow-version-graph/{flowId}/{flowVersionId}") {
        try {
            // Built inside the try, so a failure reading flowVersionId also produces the 404.
            val flowVersionId: FlowVersionId = FlowVersionId(call.parameter("flowVersionId"))
            val flowVersion: FlowGraphWithMetaMemory = designRunManager.getFlowVersion(call.flowId, flowVersionId)
            call.respond(flowVersion)
        } catch (e: Exception) {
            logger.warn(e) { e.message }
            call.respondText("404: flow not found", status = HttpStatusCode.NotFound)
        }
    }

    post("/api/v1/design/export-local-destination-node/{flowId}/{nodeId}") {
        // nodeId is read outside the try, so a failure here does not become the 500 below.
        val nodeId = NodeId(call.parameter("nodeId"))
        try {
            designRunManager.saveDestinationNodeFile(call.flowId, nodeId)
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            // The client receives only the status code, with no body describing the failure.
            call.respond(HttpStatusCode.InternalServerError)
        }
    }


    post("/api/v1/design/close") {
        val flowId = call.flowId
        // closeScope is not wrapped in a try, so its exceptions propagate out of the handler.
        designRunManager.closeScope(flowId)
        call.respondText("OK")
    }

    post("/api/v1/design/update-node-on-server") {
        // The body is received before the try, so a body that fails to deserialize gets no
        // AppApiResponse.
        val request: AppApiRequest<DesignRunChangeNodePayload> = call.receive()
        try {
            designRunManager.updateNode(request.data)
        } catch (e: CommonAppException) {
            call.respond(
                AppApiResponse<Unit>(
                    request.requestId,
                    error = AppErrorDetails.create(e),
                )
            )
            return@post
        } catch (e: Exception) {
            // Other exceptions are wrapped with code 8001001 and their message appended, so the
            // client still gets a structured error.
            val appEx = AppApiException("Error while update node in server ${e.message}", 8001001)
            val response: AppApiResponse<Unit> = AppApiResponse(
                request.requestId,
                error = AppErrorDetails.create(appEx),
            )
            call.respond(response)
            // Returning here stops the handler from also sending the success response below.
            return@post
        }
        // This point is reached only when updateNode returned without throwing.
        val response: AppApiResponse<Unit> = AppApiResponse(request.requestId, data = Unit)
        call.respond(response)
    }
}
