package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserClient
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryClient
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryClient
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryClient
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient
import ai.garrovio.backend.repositories.flow.FlowsRepositoryClient
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryClient
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryClient
import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.reports.ReportsRepositoryClient
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryClient
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient
import ai.garrovio.graph.ElementFactory
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.tools.lifetime.Lifetime
import io.ktor.client.HttpClient
import kotlinx.io.files.Path
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

private fun DI.Builder.bindRepositoryClient() {
    bindSingleton {
        PromptsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        ReportsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        EnrichmentApiKeyRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        ConnectorsRepositoryClient(instance<HttpClient>(), instance<AppRemoteConfigSource>())
    }

    bindSingleton {
        FileLinksRepositoryClient(
            instance<Path>(tag = "dbPath"),
            instance<HttpClient>()
        )
    }

    bindSingleton {
        FileParserClient(instance<HttpClient>())
    }

    bindSingleton {
        DriveItemsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        GraphMemoryRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        FlowsRepositoryClient(
            instance<Lifetime>(),
            instance<HttpClient>(),
            instance<ElementFactory>()
        )
    }

    bindSingleton {
        UserFunctionsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        FlowJobsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        NodeTableViewRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        UserTablesRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        GroupsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        TeamsRepositoryClient(instance<HttpClient>())
    }
}
