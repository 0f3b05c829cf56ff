package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserClient
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserProvider
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryClient
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryProvider
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryClient
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryProvider
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryProvider
import ai.garrovio.backend.repositories.flow.FlowsRepositoryClient
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryProvider
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryClient
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryProvider
import ai.garrovio.graph.ElementFactory
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

// Binds the repository providers that combine the sync sentinel with the
// local (FS) and remote (client) repositories.
fun DI.Builder.bindRepositoryProviders() {
    // Provides the EnrichmentApiKeyRepositoryProvider, which contains the EnrichmentApiKeyRepositoryFS and EnrichmentApiKeyRepositoryClient instances.
    bind<EnrichmentApiKeyRepositoryProvider>() with singleton {
        EnrichmentApiKeyRepositoryProvider(
            sentinel = instance<SyncServerSentinel>(),
            fs = instance<EnrichmentApiKeyRepositoryFS>(),
            client = instance<EnrichmentApiKeyRepositoryClient>(),
        )
    }

    // Provides the FileLinksRepositoryProvider, which contains the FileLinksRepositoryFS and FileLinksRepositoryClient instances.
    bind<FileLinksRepositoryProvider>() with singleton {
        FileLinksRepositoryProvider(
            sentinel = instance<SyncServerSentinel>(),
            fs = instance<FileLinksRepositoryFS>(),
            client = instance<FileLinksRepositoryClient>(),
        )
    }

    // Provides the FileParserProvider, which contains the FileParserLocal and FileParserClient instances.
    bind<FileParserProvider>() with singleton {
        FileParserProvider(
            local = instance<FileParserLocal>(),
            client = instance<FileParserClient>(),
        )
    }

    // Provides the DriveItemsRepositoryProvider, which contains the DriveItemsRepositoryFS and DriveItemsRepositoryClient instances.
    bind<DriveItemsRepositoryProvider>() with singleton {
        DriveItemsRepositoryProvider(
            sentinel = instance<SyncServerSentinel>(),
            fs = instance<DriveItemsRepositoryFS>(),
            client = instance<DriveItemsRepositoryClient>(),
        )
    }

    // Provides the GraphMemoryRepositoryProvider, which contains the GraphMemoryRepositoryFS and GraphMemoryRepositoryClient instances.
    bind<GraphMemoryRepositoryProvider>() with singleton {
        GraphMemoryRepositoryProvider(
            sentinel = instance<SyncServerSentinel>(),
            fs = instance<GraphMemoryRepositoryFS>(),
            client = instance<GraphMemoryRepositoryClient>(),
        )
    }

    // Provides the FlowsRepositoryProvider, which contains the FlowsRepositoryFS, FlowsRepositoryClient and ElementFactory instances.
    bind<FlowsRepositoryProvider>() with singleton {
        FlowsRepositoryProvider(
            sentinel = instance<SyncServerSentinel>(),
            fs = instance<FlowsRepositoryFS>(),
            client = instance<FlowsRepositoryClient>(),
            elementFactory = instance<ElementFactory>(),
        )
    }
}
