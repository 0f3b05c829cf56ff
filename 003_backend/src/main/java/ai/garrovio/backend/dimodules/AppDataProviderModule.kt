package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.repositories.auth.AuthorizationDetailsRepositoryFS
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DatasetsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.groups.GroupsRepositoryStub
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import io.github.oshai.kotlinlogging.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val appDataSourceModuleFS = DI.Module("appDataSourceModuleFS") {
    appDataSourceModuleFSInit()
}
private val appDataSourceModuleClient = DI.Module("appDataSourceModuleClient") {
    appDataSourceModuleClientInit()
}
val appRepositoriesMisc = DI.Module("appRepositoriesMisc") {
    appRepositoriesMiscInit()
}
val commonAppDataSource = DI.Module("commonAppDataSource") {
    commonAppDataSourceInit()
}

// Binds the file-system backed repositories and helpers as singletons.
private fun DI.Builder.bindRepositoryFS() {
    bind<DBVersionsRepositoryFS>() with singleton {
        DBVersionsRepositoryFS(instance())
    }
    bind<AuthorizationDetailsRepositoryFS>() with singleton {
        AuthorizationDetailsRepositoryFS(instance())
    }
    bind<PromptsRepositoryFS>() with singleton {
        PromptsRepositoryFS(instance())
    }
    bind<ReportsRepositoryFS>() with singleton {
        ReportsRepositoryFS(instance())
    }
    bind<ConnectorsRepositoryFS>() with singleton {
        ConnectorsRepositoryFS(instance())
    }
    bind<FileLinksRepositoryFS>() with singleton {
        FileLinksRepositoryFS(instance())
    }
    bind<FileParserLocal>() with singleton {
        FileParserLocal(instance())
    }
    bind<GraphMemoryRepositoryFS>() with singleton {
        GraphMemoryRepositoryFS(instance())
    }
    bind<FlowsRepositoryFS>() with singleton {
        FlowsRepositoryFS(instance(), instance(), instance(), instance(), instance())
    }
    bind<UserFunctionsRepositoryFS>() with singleton {
        UserFunctionsRepositoryFS(instance())
    }
    bind<FlowJobsRepositoryFS>() with singleton {
        FlowJobsRepositoryFS(instance())
    }
    bind<NodeTableViewRepositoryFS>() with singleton {
        NodeTableViewRepositoryFS(instance())
    }
    bind<DatasetsRepositoryFS>() with singleton {
        DatasetsRepositoryFS(instance())
    }
    bind<DriveItemsRepositoryFS>() with singleton {
        DriveItemsRepositoryFS(instance())
    }
    bind<EnrichmentApiKeyRepositoryFS>() with singleton {
        EnrichmentApiKeyRepositoryFS(instance())
    }
    bind<EnrichmentApiKeyDefaultRepositoryFS>() with singleton {
        EnrichmentApiKeyDefaultRepositoryFS(instance())
    }
    bind<UserTablesRepositoryFS>() with singleton {
        UserTablesRepositoryFS(instance())
    }
    bind<JobRunTablesRepositoryFS>() with singleton {
        JobRunTablesRepositoryFS(instance())
    }
    bind<JobRunsRepositoryFS>() with singleton {
        JobRunsRepositoryFS(instance())
    }
    bind<GroupsRepositoryStub>() with singleton {
        GroupsRepositoryStub(instance())
    }
    bind<TeamsRepositoryLocal>() with singleton {
        TeamsRepositoryLocal(instance())
    }
    bind<FlowGraphManagerFS>() with singleton {
        FlowGraphManagerFS()
    }
}
private val logger = KotlinLogging.logger {}
