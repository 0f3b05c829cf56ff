/*
 * Registers the Ktor HTTP routes for flows under /api/v1/flow and forwards each request to the
 * flow, design-run, job-run, import/export and garbage-collection services passed into flows. Most
 * handlers read a path value or a JSON body, make one or a few service calls, and respond with the
 * result or a plain status. Deleting a flow calls several services in a fixed order. Import
 * handlers report failures inside the response body. dbt export routes share withDbtProjectFile,
 * which turns any exception into a 500 text reply.
 */
package ai.garrovio.backend.api

import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.ExportFlow
import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowImportResult
import ai.garrovio.api.types.FlowRenameRequest
import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.api.types.ImportFlow
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.UpdateTableViews
import ai.garrovio.api.types.flow.UpdateFlowRequestPayload
import ai.garrovio.api.types.flow.UpdateFlowResponse
import ai.garrovio.api.types.flow.UpdateFlowSettingsRequestPayload
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.export.DbtProjectFile
import ai.garrovio.backend.export.FlowDbtExporter
import ai.garrovio.backend.export.FlowExporter
import ai.garrovio.backend.export.FlowImporter
import ai.garrovio.backend.export.GithubExporter
import ai.garrovio.backend.repositories.gc.AppGarbageCollector
import ai.garrovio.tools.tools.NameUtils
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Used only by the two import routes to log the exception before it is returned as an error
 * result.
 */
private val logger = KotlinLogging.logger {}

/**
 * Every route is registered inside this single function, which is why the long-method warning is
 * suppressed. Base64 from kotlin.io.encoding needs the experimental opt-in.
 */
@OptIn(ExperimentalEncodingApi::class)
@Suppress("LongMethod")
fun Route.flows(
    flowManager: FlowManager,
    flowImporter: FlowImporter,
    flowExporter: FlowExporter,
    flowDbtExporter: FlowDbtExporter,
    designRunManager: DesignRunManager,
    jobRunsManager: JobRunsProvider,
    githubExporter: GithubExporter,
    garbageCollector: AppGarbageCollector,
) {
    post("/api/v1/flow/{flowId}") {
        // The payload carries its own flowId, so the {flowId} path segment is not read here. The
        // epoch is passed on unchanged to makeFlowUpdates.
        val (flowId, graphChanges, memoryChanges, epoch) =
            call.receive<UpdateFlowRequestPayload>()
        val (graph, memory) = designRunManager.makeFlowUpdates(flowId, graphChanges, memoryChanges, epoch)
        call.respond(
            UpdateFlowResponse(
                graph,
                memory
            )
        )
    }
    get("/api/v1/flow/recent") {
        val recentFlows: List<FlowDescriptor> = flowManager.getRecentFlows()
        call.respond(recentFlows)
    }
    get("/api/v1/flow/permissions/{flowId}") {
        val flowId: FlowId = call.flowId
        val permissions: UiPermissions? = flowManager.getFlowPermissions(flowId)
        // A null permissions lookup is answered with 404 rather than an empty body.
        call.respond(permissions ?: HttpStatusCode.NotFound)
    }
    get("/api/v1/flow/version-descriptors/{flowId}") {
        val flowId: FlowId = call.flowId
        val versionDescriptors: List<FlowVersionDescriptor> = flowManager.getFlowVersionDescriptors(flowId)
        call.respond(versionDescriptors)
    }
    get("/api/v1/flow") {
        val allFlows: List<FlowDescriptor> = flowManager.getAllDataFlows()
        // The lambda maps the sortBy value to a sort key. Only "createdAt" and "updatedAt" are
        // matched, and any other value sorts by the lowercased name, so name order ignores case.
        val flows = sortedRequest(call.parameters, allFlows) { flowDescriptor, sortBy ->
            when (sortBy) {
                "createdAt" -> flowDescriptor.createdAt
                "updatedAt" -> flowDescriptor.updatedAt
                else -> flowDescriptor.name.lowercase()
            }
        }
        call.respond(flows)
    }
    post("/api/v1/flow/update-settings/{flowId}") {
        val request = call.receive<UpdateFlowSettingsRequestPayload>()
        designRunManager.updateFlowSettings(call.flowId, request.flowSettings)
        call.respond(HttpStatusCode.OK)
    }
    post("/api/v1/flow/update-name/{flowId}") {
        val flowRenameRequest = call.receive<FlowRenameRequest>()
        designRunManager.updateFlowName(call.flowId, flowRenameRequest.newName)
        call.respond(HttpStatusCode.OK)
    }
    post("/api/v1/flow/permissions/{flowId}") {
        val permissions: PermissionsDelta = call.receive<PermissionsDelta>()
        val uiPermissions: UiPermissions = flowManager.updateFlowPermissions(call.flowId, permissions)
        call.respond(uiPermissions)
    }
    post("/api/v1/flow/create") {
        val createFlowDto: CreateFlowDto = call.receive<CreateFlowDto>()
        var flowName: String = createFlowDto.name
        // Renaming happens only when the flag is set and the requested name is already taken.
        // Otherwise the given name is kept, even if it is a duplicate.
        if (createFlowDto.generateNewNameIfExist) {
            // Collects the names of all flows into a set, which NameUtils.newName receives so it
            // can choose a different name.
            val allExistingNames = flowManager.getAllDataFlows().mapTo(HashSet()) { it.name }
            if (allExistingNames.contains(createFlowDto.name)) flowName = NameUtils.newName(allExistingNames, "", createFlowDto.name)
        }
        // Only the name is replaced in the copy. Every other field of the request is passed to
        // createFlow as received.
        val flowId: FlowId = flowManager.createFlow(createFlowDto.copy(name = flowName))
        // A job run is started only when the request asks for it; otherwise the response carries a
        // null descriptor.
        val jobRunDescriptor: JobRunDescriptor? = if (createFlowDto.startJobRunAndDeleteFlowAfter) {
            jobRunsManager.startJobRunByFlowId(flowId, true)
        } else {
            null
        }
        // Uses the id of the first node in the request, or null when the node list is empty.
        val nodeId = createFlowDto.nodes.firstOrNull()?.id
        val response = CreateFlowResponse(flowId, nodeId, jobRunDescriptor)
        call.respond(response)
    }
    post("/api/v1/flow/copy/{flowId}") {
        val flowId: FlowId = flowManager.copyDataFlow(call.flowId)
        call.respond(flowId)
    }
    // Deletion closes the design scope, then the flow's job run containers, then removes the flow.
    // Garbage collection runs last, after the flow is gone, and the deleted id is echoed back.
    delete("/api/v1/flow/{flowId}") {
        val flowId: FlowId = call.flowId
        designRunManager.closeScope(flowId, true)
        jobRunsManager.closeAllJobRunContainers(flowId)
        flowManager.deleteDataFlow(flowId)
        garbageCollector.collectGarbage()
        call.respond(flowId)
    }
    // dto.data is a Base64-encoded archive here. An invalid encoding throws inside the try and is
    // returned as an error result.
    post("/api/v1/flow/import") {
        val dto = call.receive<ImportFlow>()
        call.respond(
            try {
                // Only the first imported flow is reported. An archive that yields no flows makes
                // first() throw, which the catch below turns into an error result.
                ByteArrayInputStream(Base64.decode(dto.data)).use { inputStream ->
                    val (flowId, _, report) = flowImporter.importFlowsFromArchive(dto.name, inputStream).first()
                    FlowImportResult(flowId, report, null)
                }
            } catch (e: Exception) {
                logger.error(e) { "While importing flow" }
                FlowImportResult(error = e.message)
            }
        )
    }
    // Same as the Base64 import, except dto.data is a file-system path on the server, opened
    // directly.
    post("/api/v1/flow/import/file-path") {
        val dto = call.receive<ImportFlow>()
        call.respond(
            try {
                Files.newInputStream(Paths.get(dto.data)).use { inputStream ->
                    val (flowId, _, report) = flowImporter.importFlowsFromArchive(dto.name, inputStream).first()
                    FlowImportResult(flowId, report, null)
                }
            } catch (e: Exception) {
                logger.error(e) { "While importing flow" }
                FlowImportResult(error = e.message)
            }
        )
    }
    post("/api/v1/flow/export") {
        val (flowId, report) = call.receive<ExportFlow>()
        val flow = flowManager.flowWithAddOns(flowId, report)
        // The archive bytes are Base64-encoded and sent as plain text, matching the Base64 input
        // the import route expects.
        val exportedFlow: String = Base64.encode(flowExporter.exportFlowsToArchive(listOf(flow)))
        call.respondText { exportedFlow }
    }
    get("/api/v1/flow/export/dbt/{flowId}") {
        withDbtProjectFile(flowDbtExporter) { dbtProjectFile: DbtProjectFile ->
            FlowRoutingFlowsClosure15x1(this)(dbtProjectFile)
        }
    }
    get("/api/v1/flow/export/dbt/git/{flowId}") {
        withDbtProjectFile(flowDbtExporter) { dbtProjectFile: DbtProjectFile ->
            FlowRoutingFlowsClosure16x1(githubExporter, this)(dbtProjectFile)
        }
    }
    put("/api/v1/flow/make-flow-version-active/{flowVersionId}") {
        // The version id comes from the path segment, not from the request body.
        val flowVersionId = FlowVersionId(call.parameter("flowVersionId"))
        call.respond(flowManager.makeVersionActive(flowVersionId))
    }
    put("/api/v1/flow/create/by-flow-version/{flowVersionId}") {
        val flowVersionId = FlowVersionId(call.parameter("flowVersionId"))
        call.respond(flowManager.createFlowFromVersion(flowVersionId))
    }
    get("/api/v1/flow/node-table-view") {
        val flowId: FlowId = call.flowId
        val nodeId: NodeId = call.nodeId
        val tableViews = flowManager.getNodeTableViews(flowId, nodeId)
        // Null table views are answered with 404.
        call.respond(tableViews ?: HttpStatusCode.NotFound)
    }
    post("/api/v1/flow/node-table-view") {
        val updateTableViews = call.receive<UpdateTableViews>()
        flowManager.updateNodeTableViews(updateTableViews.flowId, updateTableViews.nodeId, updateTableViews.views)
        call.respond(HttpStatusCode.OK)
    }
}

/**
 * Reads the flow id from the call, exports that flow as a dbt project and hands it to action. Any
 * exception from the export or from action is answered with 500 and the exception message, or
 * "Internal error" when there is none.
 */
private suspend fun RoutingContext.withDbtProjectFile(
    flowDbtExporter: FlowDbtExporter,
    action: suspend (DbtProjectFile) -> Unit,
) {
    try {
        val flowId: FlowId = call.flowId
        // The second argument is always true for both dbt routes.
        val dbtProjectFile: DbtProjectFile = flowDbtExporter.exportedDbtFlow(flowId, true)
        action(dbtProjectFile)
    } catch (e: Exception) {
        call.respondText(e.message ?: "Internal error", status = HttpStatusCode.InternalServerError)
    }
}
