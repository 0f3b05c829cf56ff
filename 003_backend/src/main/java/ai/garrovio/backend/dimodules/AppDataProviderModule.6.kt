package ai.garrovio.backend.dimodules

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.groups.GroupsRepositoryStub
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.tools.lifetime.Lifetime
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Singleton builders for the file-system repositories; each pulls its
// dependencies from the DI container, the storage root under the "dbPath" tag.

private fun NoArgBindingDI<Any>.enrichmentApiKeyRepository() =
    EnrichmentApiKeyRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<EnrichmentApiKeyDefaultRepositoryFS>()
    )

private fun NoArgBindingDI<Any>.enrichmentApiKeyDefaultRepository() =
    EnrichmentApiKeyDefaultRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>()
    )

private fun NoArgBindingDI<Any>.userTablesRepository() =
    UserTablesRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<ConnectorProvider>(),
        instance<JobRunTablesGarbageCollector>(),
        instance<DesignRunTablesGarbageCollector>()
    )

private fun NoArgBindingDI<Any>.jobRunTablesRepository() =
    JobRunTablesRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<JobRunsGarbageCollector>()
    )

private fun NoArgBindingDI<Any>.jobRunsRepository() =
    JobRunsRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<FlowsRepositoryFS>(),
        instance<FlowJobsRepositoryFS>()
    )

private fun NoArgBindingDI<Any>.groupsRepository() =
    GroupsRepositoryStub()
