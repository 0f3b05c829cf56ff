/*
 * Helpers for Ktor route handlers that sort a list using query parameters, read request parameters
 * into typed identifiers, and stream a file from disk. Each required getter goes through
 * parameter, so a missing value fails with IllegalArgumentException, while flowIdOrNull returns
 * null instead. respondFileContent takes its response content type from the Path.contentType
 * extension at the end.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DataSourceId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.ReportId
import ai.garrovio.types.identifiers.VariantId

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeSource

import kotlinx.io.files.Path

private val logger = KotlinLogging.logger { }

/**
 * Sorts only when both sortBy and sortType are present; otherwise the list is returned unchanged.
 * Keys are Strings compared lexicographically, so ascending puts "10" before "9".
 */
fun <T> sortedRequest(parameters: Parameters, list: List<T>, sortByFunc: (T, String) -> String): List<T> {

    val sortBy = parameters.get("sortBy")
    val sortType = parameters.get("sortType")

    return if (sortType != null && sortBy != null) {
        // The match is case-sensitive, so "asc" or any other value gives descending order.
        if (sortType == "ASC") {
            list.sortedWith { a, b ->
                compareValues(
                    sortByFunc(a, sortBy),
                    sortByFunc(b, sortBy)
                )
            }
        } else {
            // Swapping a and b reverses the order; sortedWith is stable, so equal keys keep their
            // input order in both directions.
            list.sortedWith { a, b ->
                compareValues(
                    sortByFunc(b, sortBy),
                    sortByFunc(a, sortBy)
                )
            }
        }
    } else {
        list
    }

}

val ApplicationCall.flowIdOrNull: FlowId?
    get() = parameters.get("flowId")?.let(::FlowId)

fun ApplicationCall.parameter(name : String) = parameters[name]?: throw IllegalArgumentException("$name  was not provided")
val ApplicationCall.flowId get() = FlowId(parameter("flowId"))
val ApplicationCall.flowJobId get() = FlowJobId(parameter("flowJobId"))

val ApplicationCall.jobRunId get() = JobRunId(parameter("jobRunId"))
val ApplicationCall.nodeId get() = NodeId(parameter("nodeId"))
/**
 * A non-numeric value makes toInt throw NumberFormatException; dataImageId and enrichmentApiKeyId
 * behave the same way.
 */
val ApplicationCall.driveItemId get() = DriveItemId(parameter("driveItemId").toInt())
val ApplicationCall.variantId get() = VariantId(parameter("variantId"))
val ApplicationCall.dataSourceId get() = DataSourceId(parameter("dataSourceId"))
val ApplicationCall.dataImageId get() = DataImageId(parameter("dataImageId").toInt())
val ApplicationCall.userId get() = parameter("userId")
val ApplicationCall.groupId get() = parameter("groupId")
val ApplicationCall.connectorId get() = ConnectorId(parameter("connectorId"))
val ApplicationCall.enrichmentApiKeyId get() = EnrichmentApiKeyId(parameter("enrichmentApiKeyId").toInt())
val ApplicationCall.enrichmentProviderId get() = EnrichmentProviderId(parameter("enrichmentProviderId"))
val ApplicationCall.externalConnectorId get() = parameter("externalConnectorId")
val ApplicationCall.id get() = parameter("id")
val ApplicationCall.reportId get() = ReportId(parameter("reportId"))

suspend fun RoutingContext.respondFileContent(filePath: String) {
    val path = Path(filePath)

    // A missing file gets a 404 with a plain text body rather than an exception.
    if (path.exists()) {
        // The file source is opened inside the writer block, and use closes it once it has been
        // copied into the response channel.
        call.respondBytesWriter(
            contentType = path.contentType,
        ) { path.source().use { writeSource(it) } }
    } else {
        call.respondText("404: file not found", status = HttpStatusCode.NotFound)
    }
}

val Path.contentType: ContentType
    get() {
        // A name with no dot gives an empty extension. Only the last dot counts, so "a.tar.XLSX"
        // gives "xlsx" after lowercasing.
        val extension = name.substringAfterLast('.', "").lowercase()
        // Any other extension, including an empty one, falls back to ContentType.Any.
        return when (extension) {
            "csv" -> ContentType.Text.CSV
            "xls" -> ContentType("application", "vnd.ms-excel")
            "xlsx" -> ContentType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            else -> ContentType.Any
        }
    }
