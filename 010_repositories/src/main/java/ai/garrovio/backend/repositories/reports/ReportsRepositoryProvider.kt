/*
 * Serves report lookups, creation and updates through the ReportsRepository interface by passing
 * each call, arguments unchanged, into suspendServiceCall from the base provider. The base class
 * receives the sync server sentinel plus the filesystem-backed local and client-backed remote
 * repositories.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId

/**
 * The type arguments bind the provider to ReportId keys, ReportDescriptor values and the
 * ReportsRepository contract that each lambda below calls into.
 */
class ReportsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: ReportsRepositoryFS,
    remoteRepository: ReportsRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<ReportId, ReportDescriptor, ReportsRepository>(
    syncServerSentinel = syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository,
), ReportsRepository {

    override suspend fun getByFlowOrNull(
        flowId: FlowId,
    ): ReportDescriptor? =
        suspendServiceCall { getByFlowOrNull(flowId) }

    override suspend fun create(flowId: FlowId): ReportDescriptor =
        suspendServiceCall { create(flowId) }

    /**
     * Returns the delegated map unaltered; no id mapping happens here.
     */
    override suspend fun createItems(items: List<ReportDescriptor>): Map<ReportId, ReportId> =
        suspendServiceCall { createItems(items) }

    override suspend fun updateReport(
        descriptor: ReportDescriptor,
    ): ReportDescriptor =
        suspendServiceCall { updateReport(descriptor) }

}
