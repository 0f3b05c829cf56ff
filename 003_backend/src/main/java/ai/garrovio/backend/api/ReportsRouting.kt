/*
 * Registers the report HTTP endpoints on a Ktor route. Each handler reads a request DTO or the
 * path id, hands the work to ReportsManager and sends back what it returns. Only the listing
 * endpoint also uses JobRunsProvider, to add each flow's latest run to a ReportMeta summary. Most
 * lookups are keyed by flow id rather than report id.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.report.ReportAddChartBlockDTO
import ai.garrovio.report.ReportAddTableBlockDTO
import ai.garrovio.report.ReportCopyDTO
import ai.garrovio.report.ReportGetDTO
import ai.garrovio.report.ReportGetOrCreateDTO
import ai.garrovio.report.ReportMeta
import ai.garrovio.report.ReportRenameDTO
import ai.garrovio.report.ReportUpdateDTO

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

fun Route.reports(
    reportsManager: ReportsManager,
    jobRunsProvider: JobRunsProvider
) {
    get("/api/v1/reports") {
        // Reports without blocks are dropped before sorting. A sortBy of createdAt or updatedAt
        // uses that field, and any other value falls back to the lowercased name, so name ordering
        // ignores case.
        val reports = sortedRequest(call.parameters,
            reportsManager.getAllReports().filter { it.blocks.isNotEmpty() }
        ) { report, sortBy ->
            when (sortBy) {
                "createdAt" -> report.createdAt
                "updatedAt" -> report.updatedAt
                else -> report.name.lowercase()
            }
        }.map { report ->
            val lastJobRun = jobRunsProvider.lastJobRun(report.flowId)
            // A report is flagged as out of sync when it is a draft or its flow has no job run
            // yet. For example, a non-draft report whose flow never ran gets a null lastRunDate
            // and the flag set to true.
            ReportMeta(
                reportId = report.id,
                flowId = report.flowId,
                name = report.name,
                lastRunDate = lastJobRun?.resultDate,
                isNotInSyncWithFlowResults = report.isDraft || lastJobRun == null
            )
        }
        call.respond(reports)
    }
    post("/api/v1/reports/get-or-put") {
        val schema = call.receive<ReportGetOrCreateDTO>()
        val report = reportsManager.getOrCreateReport(schema.flowId, schema.init, schema.permissions)
        call.respond(report)
    }
    post("/api/v1/reports") {
        val schema = call.receive<ReportGetDTO>()
        val report = reportsManager.getReport(schema.flowId, schema.permissions)
        // respondNullable sends a missing report back as a null body instead of an error, unlike
        // rename and update, which answer 404.
        call.respondNullable(report)
    }
    delete("/api/v1/reports/{reportId}") {
        val reportId = call.reportId
        reportsManager.deleteReport(reportId)
        // The response body is just the deleted report's id.
        call.respond(reportId)
    }
    post("/api/v1/reports/copy") {
        val dto = call.receive<ReportCopyDTO>()
        val report = reportsManager.copyReport(dto.originFlowId, dto.targetFlowId, dto.permissions)
        call.respondNullable(report)
    }
    post("/api/v1/reports/rename") {
        val dto = call.receive<ReportRenameDTO>()
        val report = reportsManager.rename(dto.flowId, dto.nextName)
        // A null result from rename means no report exists for the given flow.
        if (report != null) {
            call.respond(report)
        } else {
            call.respondText("404: report not found", status = HttpStatusCode.NotFound)
        }
    }
    post("/api/v1/reports/block/add/chart") {
        val dto = call.receive<ReportAddChartBlockDTO>()
        val report = reportsManager.addChartBlock(dto.flowId, dto.position, dto.nodeId, dto.permissions)
        call.respond(report)
    }
    post("/api/v1/reports/block/add/table") {
        val dto = call.receive<ReportAddTableBlockDTO>()
        val report = reportsManager.addTableBlock(dto.flowId, dto.position, dto.nodeId, dto.permissions)
        call.respond(report)
    }
    put("/api/v1/reports/update") {
        val dto = call.receive<ReportUpdateDTO>()
        val report = reportsManager.update(dto.flowId, dto.changeSet, dto.permission)
        if (report != null) {
            call.respond(report)
        } else {
            call.respondText("404: report not found", status = HttpStatusCode.NotFound)
        }
    }
}
