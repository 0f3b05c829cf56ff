package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserClient
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryClient
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryClient
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryClient
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryClient
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient
import ai.garrovio.backend.repositories.flow.FlowsRepositoryClient
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryClient
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryClient
import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryClient
import ai.garrovio.backend.repositories.reports.ReportsRepositoryClient
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient
import ai.garrovio.backend.repositories.user.action.UserActionsRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryClient
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

private fun DI.Builder.bindRepositoryClient() {
    bind<DBVersionsRepositoryClient>() with singleton { DBVersionsRepositoryClient(instance(), instance()) }
    bind<PromptsRepositoryClient>() with singleton { PromptsRepositoryClient(instance(), instance()) }
    bind<ReportsRepositoryClient>() with singleton { ReportsRepositoryClient(instance(), instance()) }
    bind<EnrichmentApiKeyRepositoryClient>() with singleton { EnrichmentApiKeyRepositoryClient(instance(), instance()) }
    bind<ConnectorsRepositoryClient>() with singleton { ConnectorsRepositoryClient(instance(), instance()) }
    bind<FileLinksRepositoryClient>() with singleton { FileLinksRepositoryClient(instance(), instance()) }
    bind<FileParserClient>() with singleton { FileParserClient(instance(), instance()) }
    bind<DriveItemsRepositoryClient>() with singleton { DriveItemsRepositoryClient(instance(), instance()) }
    bind<GraphMemoryRepositoryClient>() with singleton { GraphMemoryRepositoryClient(instance(), instance()) }
    bind<FlowsRepositoryClient>() with singleton { FlowsRepositoryClient(instance(), instance()) }
    bind<UserFunctionsRepositoryClient>() with singleton { UserFunctionsRepositoryClient(instance(), instance()) }
    bind<FlowJobsRepositoryClient>() with singleton { FlowJobsRepositoryClient(instance(), instance()) }
    bind<NodeTableViewRepositoryClient>() with singleton { NodeTableViewRepositoryClient(instance(), instance()) }
    bind<UserTablesRepositoryClient>() with singleton { UserTablesRepositoryClient(instance(), instance()) }
    bind<GroupsRepositoryClient>() with singleton { GroupsRepositoryClient(instance(), instance()) }
    bind<TeamsRepositoryClient>() with singleton { TeamsRepositoryClient(instance(), instance()) }
    bind<JobRunTablesRepositoryClient>() with singleton { JobRunTablesRepositoryClient(instance(), instance()) }
    bind<JobRunsRepositoryClient>() with singleton { JobRunsRepositoryClient(instance()) }
    bind<FlowGraphManagerClient>() with singleton { FlowGraphManagerClient(instance(), instance()) }
    bind<UserActionsRepositoryClient>() with singleton { UserActionsRepositoryClient(instance(), instance()) }
}
