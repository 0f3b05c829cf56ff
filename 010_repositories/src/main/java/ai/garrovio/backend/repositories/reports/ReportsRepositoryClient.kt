/*
 * Implements the reports repository over HTTP: each method sends a GET or POST through the
 * inherited IdRepositoryClient helpers, with ReportDescriptor as the declared item type, and
 * returns the decoded response.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

/** [ReportsRepository] as an HTTP client */
class ReportsRepositoryClient(
    client: HttpClient
) : IdRepositoryClient<ReportId, ReportDescriptor>(
    client = client,
    itemType = typeOf<ReportDescriptor>(),
), ReportsRepository {
    override suspend fun getAll(): List<ReportDescriptor> =
        callGetList("getAll")
    /**
     * The id goes into the path through toStr below, while getByFlowOrNull inserts flowId.id
     * directly.
     */
    override suspend fun getOrNull(id: ReportId): ReportDescriptor? =
        callNullableGetOrThrow("getOrNull/${id.toStr()}")
    override suspend fun getByFlowOrNull(flowId: FlowId): ReportDescriptor? =
        callNullableGetOrThrow("getByFlowOrNull/${flowId.id}")
    override suspend fun create(flowId: FlowId): ReportDescriptor =
        callPostOrThrow("create", flowId)
    override suspend fun createItems(items: List<ReportDescriptor>): Map<ReportId, ReportId> =
        callPostOrThrow("createItems", items)
    /**
     * The request path is "update", not the method name.
     */
    override suspend fun updateReport(descriptor: ReportDescriptor): ReportDescriptor =
        callPostOrThrow("update", descriptor)
    /**
     * Renders the id with toString, so it can be used as a path segment.
     */
    override fun ReportId.toStr(): String = id.toString()
}
