package ai.garrovio.backend.dataflow.datamanagers

import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.report.ReportDescriptorChanges
import ai.garrovio.report.ReportDescriptorChangesResult
import ai.garrovio.report.ReportInitDTO
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.ReportId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class ReportsManager(
    private val reportsRepository: ReportsRepository
) {

    suspend fun getAllReports(): List<ReportDescriptor> = reportsRepository.getAll()

    suspend fun getOrCreateReport(flowId: FlowId, init: ReportInitDTO?, permissions: Permissions?): ReportDescriptor {

        // Get the report for the given flow
        val existingReport = reportsRepository.getByFlowOrNull(flowId)
        if (existingReport != null) {
            return existingReport
        }

        // If the report does not exist, create it
        val newReport = reportsRepository.create(flowId)
        if (init == null) {
            return newReport
        }

        // If init data is provided, initialize the report
        val initializedReport = newReport.copy(
            blocks = init.blocks,
            name = init.name,
            isDraft = init.isDraft,
        )
        return reportsRepository.updateReport(initializedReport)
    }

    suspend fun getReport(flowId: FlowId, permissions: Permissions?): ReportDescriptor? {
        return reportsRepository.getByFlowOrNull(flowId)
    }

    suspend fun update(flowId: FlowId, changeSet: List<ReportDescriptorChanges>, permissions: Permissions?): ReportDescriptor? {

        // Get the report for the given flow
        val report = reportsRepository.getByFlowOrNull(flowId) ?: return null

        // Apply the changeset to the report
        val nextReport = report.applyChangeset(changeSet)

        // Update the report in the repository
        return reportsRepository.updateReport(nextReport)
    }

    suspend fun deleteReport(reportId: ReportId) {
        reportsRepository.delete(reportId)
    }

    suspend fun copyReport(originFlowId: FlowId, targetFlowId: FlowId, permissions: Permissions?): ReportDescriptor? {

        // Get the report for the origin flow
        val originReport = reportsRepository.getByFlowOrNull(originFlowId) ?: return null

        // Create a new report for the target flow
        val newReport = reportsRepository.create(targetFlowId).copy(
            blocks = originReport.blocks,
            name = originReport.name,
            isDraft = originReport.isDraft,
        )

        // Update the new report in the repository
        return reportsRepository.updateReport(newReport)
    }

    suspend fun rename(flowId: FlowId, nextName: String): ReportDescriptor? {

        // Get the report for the given flow
        val report = reportsRepository.getByFlowOrNull(flowId) ?: return null

        // Apply the rename to the report
        val nextReport = report.rename(nextName).component1()

        // Check if nothing has changed, and return the original report if so
        if (nextReport == report) {
            return report
        }

        // Update the renamed report in the repository
        return reportsRepository.updateReport(nextReport)
    }

    suspend fun addChartBlock(flowId: FlowId, position: Int?, nodeId: NodeId?, permissions: Permissions?): ReportDescriptor {
        return createOrUpdate(flowId) { it.addChartBlock(position, nodeId) }
    }

    suspend fun addTableBlock(flowId: FlowId, position: Int?, nodeId: NodeId?, permissions: Permissions?): ReportDescriptor {
        return createOrUpdate(flowId) { it.addTableBlock(position, nodeId) }
    }

    private suspend fun createOrUpdate(flowId: FlowId, update: (ReportDescriptor) -> ReportDescriptorChangesResult): ReportDescriptor {

        // Get the report for the given flow, creating it if missing
        val report = reportsRepository.getByFlowOrNull(flowId) ?: reportsRepository.create(flowId)

        // Apply the changeset to the report
        val nextReport = update(report).component1()

        // Check if nothing has changed, and return the original report if so
        if (nextReport == report) {
            return report
        }

        // Update the report in the repository
        return reportsRepository.updateReport(nextReport)
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

}
