/*
 * Registers the HTTP routes under /api/v1/flow-job that read, list, create and delete flow jobs,
 * change their schedule and manage their API keys. Each handler takes ids from the call, delegates
 * to the FlowJobManager passed in, and replies with the manager's result or a bare status code.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.api.types.flow.FlowJobCreateEvent
import ai.garrovio.backend.dataflow.datamanagers.FlowJobManager
import ai.garrovio.backend.repositories.flowjob.JobSchedule
import io.github.oshai.kotlinlogging.KotlinLogging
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

private val logger = KotlinLogging.logger { }

fun Route.flowJobs(flowJobManager: FlowJobManager) {
    get("/api/v1/flow-job/{flowJobId}") {
        // Any exception from the lookup, not only a missing id, is logged as a warning and
        // answered with a plain-text 404; return@get ends the handler so nothing more is sent.
        val flowJobDescriptor = try {
            flowJobManager.get(call.flowJobId)
        } catch (e: Exception) {
            logger.warn { e.message }
            call.respondText("404: flow job not found", status = HttpStatusCode.NotFound)
            return@get
        }

        // The descriptor may be null, so respondNullable is used instead of respond.
        call.respondNullable(flowJobDescriptor)
    }

    delete("/api/v1/flow-job/{flowJobId}") {
        try {
            flowJobManager.delete(call.flowJobId)
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            // Unlike reset-api-key, the exception message is not sent to the client here.
            call.respond(HttpStatusCode.InternalServerError)
        }
    }

    get("/api/v1/flow-job/flow/{flowId}") {
        // When the flow has no job, an empty string body is sent with the default status, not an
        // error.
        val flowJobInfo = flowJobManager.getByFlowOrNull(call.flowId)

        if (flowJobInfo != null) {
            call.respond(flowJobInfo)
        } else {
            call.respond("")
        }
    }

    get("/api/v1/flow-job/all") {
        val allFlowJobs = flowJobManager.getAll()

        // Sort keys other than createdAt or flowName fall back to flowJobName, and a null result
        // from getAll is sorted as an empty list.
        val sortedFlowJobs: List<FlowJobDescriptor> = sortedRequest(call.parameters, allFlowJobs.orEmpty()) { flowJobDescriptor, sortBy ->
            when (sortBy) {
                "createdAt" -> flowJobDescriptor.creationDate
                "flowName" -> flowJobDescriptor.flowName
                else -> flowJobDescriptor.flowJobName
            }
        }

        call.respond(sortedFlowJobs)
    }

    put("/api/v1/flow-job/update-schedule/{flowJobId}") {
        // The cronString is null when the parameter is absent, and it is passed to setSchedule
        // unchecked.
        val cronString = call.parameters["cronString"]
        flowJobManager.setSchedule(call.flowJobId, cronString)
        call.respond(HttpStatusCode.OK)
    }

    put("/api/v1/flow-job/generate-api-key/{flowJobId}") {
        val apiKey = flowJobManager.generateApiKey(call.flowJobId)
        call.response.status(HttpStatusCode.OK)
        call.respondNullable(apiKey)
    }

    delete("/api/v1/flow-job/reset-api-key/{flowJobId}") {
        try {
            flowJobManager.resetApiKey(call.flowJobId)
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            // Exceptions without a message still produce a body, the "Unknown error" text.
            val message = e.message ?: "Unknown error"
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(message)
        }
    }

    post("/api/v1/flow-job/create") {
        val event = call.receive<FlowJobCreateEvent>()
        // A JobSchedule is built only when the event carries one; otherwise create receives null.
        val schedule = event.jobSchedule?.let { JobSchedule(it) }
        val flowJobId = flowJobManager.create(event.flowId, event.name, schedule, event.permissions)
        call.respondNullable(flowJobId)
    }
}
