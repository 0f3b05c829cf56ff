/*
 * Declares suspending storage operations for report descriptors keyed by report id, adding
 * flow-based lookup and creation, bulk creation and update to the generic id repository.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId

interface ReportsRepository : IdRepository<ReportId, ReportDescriptor> {
    /**
     * The nullable return lets callers handle a flow without a report.
     */
    suspend fun getByFlowOrNull(flowId: FlowId): ReportDescriptor?
    suspend fun create(flowId: FlowId): ReportDescriptor
    suspend fun createItems(items: List<ReportDescriptor>): Map<ReportId, ReportId>
    suspend fun updateReport(descriptor: ReportDescriptor): ReportDescriptor
}
