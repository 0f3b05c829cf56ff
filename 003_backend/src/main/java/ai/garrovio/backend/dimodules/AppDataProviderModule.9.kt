package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryProvider
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryProvider
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryClient
import ai.garrovio.backend.repositories.reports.ReportsRepositoryProvider
import ai.garrovio.backend.repositories.user.action.UserActionsRepositoryClient
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

// Each provider combines the sync sentinel, its file-system repository and its remote client.
fun DI.Builder.bindRepositoryProviders() {
    bindSingleton {
        DBVersionsRepositoryProvider(
            instance(),
            instance(),
            instance()
        )
    }
    bindSingleton {
        PromptsRepositoryProvider(
            instance(),
            instance(),
            instance()
        )
    }
    bindSingleton {
        ReportsRepositoryProvider(
            instance(),
            instance(),
            instance()
        )
    }
    bindSingleton {
        ConnectorsRepositoryProvider(
            instance(),
            instance(),
            instance()
        )
    }
    bindSingleton<ConnectorsRepository> {
        instance()
    }
}

fun DI.Builder.bindRepositoryClient() {
    bindSingleton {
        JobRunTablesRepositoryClient(
            instance(tag = "dbPath"),
            instance()
        )
    }
    bindSingleton { JobRunsRepositoryClient(
        instance()
    ) }
    bindSingleton { FlowGraphManagerClient(
        instance()
    ) }
    bindSingleton { UserActionsRepositoryClient(
        instance()
    ) }
}
