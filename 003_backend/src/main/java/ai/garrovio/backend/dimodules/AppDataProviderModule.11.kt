package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerProvider
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Singleton creators used by bindRepositoryProviders. Each builds one repository
// or provider, pulling its dependencies (sentinel, file-system and client
// implementations) from the container.
private fun NoArgBindingDI<Any>.jobRunTablesRepositoryProvider(): JobRunTablesRepositoryProvider =
    JobRunTablesRepositoryProvider(
        sentinel = instance<SyncServerSentinel>(),
        fs = instance<JobRunTablesRepositoryFS>(),
        client = instance<JobRunTablesRepositoryClient>(),
    )

private fun NoArgBindingDI<Any>.jobRunsRepositoryProvider(): JobRunsRepositoryProvider =
    JobRunsRepositoryProvider(sentinel = instance<SyncServerSentinel>(), fs = instance<JobRunsRepositoryFS>(), client = instance<JobRunsRepositoryClient>())

private fun NoArgBindingDI<Any>.jobRunsRepository(): JobRunsRepository =
    instance<JobRunsRepository>()

private fun NoArgBindingDI<Any>.jobRunsRepositoryAlt(): JobRunsRepository =
    instance<JobRunsRepository>()

private fun NoArgBindingDI<Any>.flowGraphManagerProvider(): FlowGraphManagerProvider =
    FlowGraphManagerProvider(sentinel = instance<SyncServerSentinel>(), fs = instance<FlowGraphManagerFS>(), client = instance<FlowGraphManagerClient>())

private fun NoArgBindingDI<Any>.flowsRepository(): FlowsRepository =
    instance<FlowsRepository>()
