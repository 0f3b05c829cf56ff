package ai.garrovio.backend.dimodules

import ai.garrovio.backend.connectors.provider.ConnectorSource
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerProvider
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserProvider
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryProvider
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryProvider
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryProvider
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepository
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryProvider
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryProvider
import ai.garrovio.backend.repositories.flow.FlowsImporter
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryProvider
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryProvider
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepository
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryProvider
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepository
import ai.garrovio.backend.repositories.groups.GroupsRepositoryProvider
import ai.garrovio.backend.repositories.groups.team.TeamsRepository
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunStateRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryProvider
import ai.garrovio.backend.repositories.migration.MigrationService
import ai.garrovio.backend.repositories.migration.MigrationServiceImpl
import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.backend.repositories.reports.ReportsRepositoryProvider
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepository
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryProvider
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepository
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryProvider
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryProvider
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

private lateinit var appDataSourceModuleFS: DI.Module
private lateinit var appDataSourceModuleClient: DI.Module

private fun DI.Builder.bindRepositoryProviders() {
    import(appDataSourceModuleFS)
    import(appDataSourceModuleClient)

    bind<DBVersionsRepository>() with singleton { DBVersionsRepositoryProvider(instance()) }
    bind<PromptsRepository>() with singleton { PromptsRepositoryProvider(instance()) }
    bind<ReportsRepository>() with singleton { ReportsRepositoryProvider(instance()) }
    bind<ConnectorsRepository>() with singleton { ConnectorsRepositoryProvider(instance()) }
    bind<ConnectorSource>() with singleton { instance<ConnectorsRepository>() }
    bind<EnrichmentApiKeyRepository>() with singleton { EnrichmentApiKeyRepositoryProvider(instance()) }
    bind<FileLinksRepository>() with singleton { FileLinksRepositoryProvider(instance()) }
    bind<FileParser>() with singleton { FileParserProvider() }
    bind<DriveItemsRepository>() with singleton { DriveItemsRepositoryProvider(instance()) }
    bind<GraphMemoryRepository>() with singleton { GraphMemoryRepositoryProvider(instance()) }
    bind<FlowsRepository>() with singleton { FlowsRepositoryProvider(instance()) }
    bind<UserFunctionsRepository>() with singleton { UserFunctionsRepositoryProvider(instance()) }
    bind<FlowJobsRepository>() with singleton { FlowJobsRepositoryProvider(instance()) }
    bind<NodeTableViewRepository>() with singleton { NodeTableViewRepositoryProvider(instance()) }
    bind<UserTablesRepository>() with singleton { UserTablesRepositoryProvider(instance()) }
    bind<GroupsRepository>() with singleton { GroupsRepositoryProvider(instance()) }
    bind<TeamsRepository>() with singleton { TeamsRepositoryProvider(instance()) }
    bind<JobRunTablesRepository>() with singleton { JobRunTablesRepositoryProvider(instance()) }
    bind<JobRunsRepository>() with singleton { JobRunsRepositoryProvider(instance()) }
    bind<JobRunLogRepository>() with singleton { instance<JobRunsRepository>() }
    bind<JobRunStateRepository>() with singleton { instance<JobRunsRepository>() }
    bind<FlowGraphManager>() with singleton { FlowGraphManagerProvider(instance()) }
    bind<FlowsImporter>() with singleton { instance<FlowsRepository>() }
    bind<MigrationService>() with singleton { MigrationServiceImpl(instance(), instance()) }
}
