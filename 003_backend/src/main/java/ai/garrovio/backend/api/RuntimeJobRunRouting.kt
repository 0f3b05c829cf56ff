/*
 * Registers the runtime job-run HTTP endpoints on a Ktor Route. Each handler reads its input from
 * a JSON body or from path and query parameters, delegates to the shared JobRunsProvider and
 * responds with the provider's result. A lookup that returns null becomes a plain-text 404, and so
 * does any exception in the descriptor, log and SQL-log handlers. The download handler chooses its
 * response by the kind of destination metadata recorded for the node, and the data-destination
 * handler summarises the finished runs of a flow.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.GetTableBlockDTO
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.graph.api.run.ChartDestinationMeta
import ai.garrovio.graph.api.run.DatabaseDestinationMeta
import ai.garrovio.graph.api.run.LocalDestinationMeta
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.DataDestinationInfo
import ai.garrovio.types.graph.run.api.StartJobRunDTO
import ai.garrovio.types.graph.run.api.StopJobRunDTO
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * As an extension on Route, the caller decides where these routes are mounted, and every handler
 * captures the same jobRunsProvider.
 */
fun Route.jobRun(jobRunsProvider: JobRunsProvider) {
    post("/api/v1/runtime/job-run/start") {
        val startJobRunDto = call.receive<StartJobRunDTO>()
        val jobRunDescriptor =
            jobRunsProvider.startJobRunByFlowId(startJobRunDto.flowId, startJobRunDto.deleteOnCompletion)
        call.respond(jobRunDescriptor)
    }
    post("/api/v1/runtime/job-run/stop") {
        val stopJobRunDTO = call.receive<StopJobRunDTO>()
        jobRunsProvider.finishJobRun(stopJobRunDTO.jobRunId)
        // The response echoes the id from the request body, not anything returned by finishJobRun.
        call.respond(stopJobRunDTO.jobRunId)
    }
    get("/api/v1/runtime/job-run/last") {
        // lastJobRun can return null, and that case is answered with a 404 text rather than an
        // empty body.
        val jobRunDescriptor = jobRunsProvider.lastJobRun(call.flowId)
        if (jobRunDescriptor != null) call.respond(jobRunDescriptor)
        else call.respondText(
            "404: jobRun not found",
            status = HttpStatusCode.NotFound
        )
    }
    post("/api/v1/runtime/job-run/delete") {
        val jobRunId = call.receive<JobRunId>()
        jobRunsProvider.deleteJobRun(jobRunId)
        call.respond(jobRunId)
    }
    get("/api/v1/runtime/job-run") {
        // The nullable flow id lets this route serve requests without one; what a null id selects
        // is decided by allJobRuns.
        val allJobRuns = jobRunsProvider.allJobRuns(call.flowIdOrNull)
        // The lambda maps the sort key to a field: "createdAt" and "flowName" select those fields,
        // and any other key, including an unknown one, falls back to the run name. sortedRequest
        // receives the raw call parameters.
        val jobRuns = sortedRequest(call.parameters, allJobRuns) { jobRun, sortBy ->
            when (sortBy) {
                "createdAt" -> jobRun.createdAt
                "flowName" -> jobRun.flowName
                else -> jobRun.name
            }
        }
        call.respond(jobRuns)
    }

    get("/api/v1/runtime/job-run/by-flow-job/{flowJobId}") {
        val jobRuns = jobRunsProvider.getJobRunsByFlowJob(call.flowJobId)
        call.respond(jobRuns)
    }
    post("/api/v1/runtime/job-run/production/table-block") {
        val dto = call.receive<GetTableBlockDTO>()
        val tableData = jobRunsProvider
            .getTableBlock(dto.jobRunId, dto.nodeId, dto.blockRowLimit, dto.blockColumnLimit)
        if (tableData != null) call.respond(tableData)
        else call.respondText(
            "404: jobRun not found",
            status = HttpStatusCode.NotFound
        )
    }
    get("/api/v1/runtime/job-run/production/pages/{jobRunId}/{nodeId}/{currentPage}/{pageSize}") {
        // The ?. only guards a missing parameter, so currentPage and pageSize reach getTablePage
        // as nullable Ints.
        val currentPage = call.parameters["currentPage"]?.toInt()
        val pageSize = call.parameters["pageSize"]?.toInt()
        val pageInfo = jobRunsProvider.getTablePage(
            jobRunId = call.jobRunId, nodeId = call.nodeId,
            currentPage = currentPage, pageSize = pageSize,
        )
        if (pageInfo != null) call.respond(pageInfo)
        else call.respondText("404: jobRun not found", status = HttpStatusCode.NotFound)
    }

    get("/api/v1/runtime/job-run/download/{jobRunId}/{nodeId}") {
        val jobRunId = call.jobRunId
        val nodeId = call.nodeId
        val jobRunDescriptor = jobRunsProvider.getJobRunDescriptor(jobRunId)
        // This takes the first destination whose nodeId matches. With no match, meta is null and
        // the when below falls through to the 404 branch.
        val meta = jobRunDescriptor.dataDestinations.find { it.nodeId == nodeId }?.meta
        // The configured default sample size is handed to the CSV producer as its page size.
        val pageSize = GarrovioConfig.sampling.defaultSampleSize
        // Local destinations are served from their URL as file content. Database destinations are
        // streamed as CSV through the producer, chart destinations get a 501, and anything else
        // gets a 404.
        when (meta) {
            is LocalDestinationMeta -> respondFileContent(meta.url)
            is DatabaseDestinationMeta -> call.respondBytesWriter(
                contentType = ContentType.Text.CSV,
                producer = RuntimeJobRunRoutingJobRunClosure9x1(jobRunsProvider, jobRunId, nodeId, pageSize)
            )

            is ChartDestinationMeta -> call.respondText(
                "501: Chart destination export doesn't supported",
                status = HttpStatusCode.NotImplemented
            )

            else -> call.respondText("404: jobRun meta not found", status = HttpStatusCode.NotFound)
        }
    }
    get("/api/v1/runtime/job-run/{jobRunId}") {
        // Any exception from call.jobRunId or getJobRunDescriptor is answered with a 404, whatever
        // its cause.
        try {
            val jobRunId = call.jobRunId
            val jobRunDescriptor = jobRunsProvider.getJobRunDescriptor(jobRunId)
            call.respond(jobRunDescriptor)
        } catch (e: Exception) {
            call.respondText(
                "404: jobRun not found",
                status = HttpStatusCode.NotFound
            )
        }
    }
    get("/api/v1/runtime/job-run/logs/{jobRunId}") {
        try {
            val jobRunId = call.jobRunId
            val logs = jobRunsProvider.getLogs(jobRunId)
            call.respond(logs)
        } catch (e: Exception) {
            call.respondText(
                "404: jobRun not found",
                status = HttpStatusCode.NotFound
            )
        }
    }
    get("/api/v1/runtime/job-run/sql-logs/{jobRunId}") {
        try {
            val jobRunId = call.jobRunId
            val sqlLogs = jobRunsProvider.getSqlLogs(jobRunId)
            call.respond(sqlLogs)
        } catch (e: Exception) {
            call.respondText(
                "404: jobRun not found",
                status = HttpStatusCode.NotFound
            )
        }
    }

    get("/api/v1/runtime/job-run/data-destination-node/{flowId}/{nodeId}") {
        // Only runs that have a resultDate are kept, so unfinished runs don't affect the reported
        // range.
        val jobRunDescriptorList =
            jobRunsProvider.allJobRuns(call.flowId)
                .filter { it.resultDate != null }
        // When no run qualifies, both dates in the response are null.
        val info = if (jobRunDescriptorList.isEmpty()) {
            DataDestinationInfo(call.flowId, call.nodeId, null, null)
        } else {
            val flowId = call.flowId
            val nodeId = call.nodeId
            // The dates come from the runs with the smallest and largest id.id, not from the
            // smallest and largest resultDate. For example, runs with ids 3 and 7 supply the dates
            // of runs 3 and 7.
            val minJob = jobRunDescriptorList.minBy { it.id.id }
            val maxJob = jobRunDescriptorList.maxBy { it.id.id }
            DataDestinationInfo(flowId, nodeId, minJob.resultDate, maxJob.resultDate)
        }
        call.respond(info)
    }
}
