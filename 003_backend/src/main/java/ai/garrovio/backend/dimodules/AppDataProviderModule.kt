/*
 * Wires the backend's data layer into a Kodein container in three layers: file-system repositories
 * under a shared "dbPath" storage root, sync-server clients that share an HttpClient, and
 * providers that combine a SyncServerSentinel with one local and one remote implementation. Each
 * repository interface resolves to its provider, so callers never pick a layer themselves.
 * Importing commonAppDataSource brings in the misc module and bindRepositoryProviders, and
 * bindRepositoryProviders imports the file-system and client modules. Every binding is a
 * singleton, built on its first lookup, so dependency resolution decides the build order, not the
 * order of declarations. A helper also configures the sync-server HTTP client: engine, auth,
 * timeouts, serializers, compression, retries and request defaults.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.config.BackendConfigProvider
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.connectors.provider.ConnectorSource
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerClient
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerProvider
import ai.garrovio.backend.dataflow.datamanagers.groups.GroupsManager
import ai.garrovio.backend.dataflow.datamanagers.groups.UiTeamManager
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserClient
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserProvider
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.auth.AuthorizationDetailsRepositoryFS
import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.backend.repositories.connector.ConnectorsRepository
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryClient
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryProvider
import ai.garrovio.backend.repositories.dataset.DatasetsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryClient
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryProvider
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryClient
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryProvider
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepository
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryClient
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryFS
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryProvider
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryProvider
import ai.garrovio.backend.repositories.flow.FlowsImporter
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryClient
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryProvider
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryProvider
import ai.garrovio.backend.repositories.gc.AppGarbageCollector
import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.backend.repositories.gc.GarbageCollectorManagerImpl
import ai.garrovio.backend.repositories.gpt.prompts.DefaultPrompts
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepository
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryClient
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryFS
import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryProvider
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryClient
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepository
import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient
import ai.garrovio.backend.repositories.groups.GroupsRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepositoryStub
import ai.garrovio.backend.repositories.groups.team.TeamsRepository
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesGarbageCollector
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepositoryInMemoryWithGC
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunStateRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryProvider
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryClient
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryProvider
import ai.garrovio.backend.repositories.migration.MigrationService
import ai.garrovio.backend.repositories.migration.MigrationServiceImpl
import ai.garrovio.backend.repositories.migration.converter.LocalRepositoryMigrationTool
import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.backend.repositories.reports.ReportsRepositoryClient
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepositoryProvider
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepository
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryProvider
import ai.garrovio.backend.repositories.user.action.UserActionsRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepository
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryFS
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryProvider
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryProvider
import ai.garrovio.graph.ElementFactory
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.tools.config.SyncServerConfig
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.commonSyncServerContentType
import ai.garrovio.types.identifiers.FlowId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.JavaHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.cbor.cbor
import io.ktor.serialization.kotlinx.json.json
import io.ktor.serialization.kotlinx.protobuf.protobuf
import java.net.ConnectException
import javax.net.ssl.SSLException
import kotlin.time.Duration.Companion.seconds
import kotlinx.io.files.Path
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.protobuf.ProtoBuf
import org.kodein.di.DI
import org.kodein.di.allInstances
import org.kodein.di.bind
import org.kodein.di.bindSingleton
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * This module is public, so a container can take the file-system layer on its own. It does not
 * fully resolve alone, though: the drive-items repository and FlowGraphManagerFS ask for
 * provider-bound interfaces, and TeamsRepositoryLocal asks for TeamsRepositoryClient.
 */
val appDataSourceModuleFS = DI.Module("appDataSourceModuleFS") {
    appDataSourceModuleFSInit()
}
/**
 * Because this module is private, it is reached only through bindRepositoryProviders, which
 * imports it together with the file-system module.
 */
private val appDataSourceModuleClient = DI.Module("appDataSourceModuleClient") {
    appDataSourceModuleClientInit()
}
/**
 * GroupsRepository, TeamsRepository and ConnectorProvider are bound outside this module.
 * GroupsRepository and TeamsRepository come from bindRepositoryProviders when both are imported by
 * commonAppDataSource.
 */
val appRepositoriesMisc = DI.Module("appRepositoriesMisc") {
    appRepositoriesMiscInit()
}
/**
 * Importing this one module gives a container the misc bindings, the providers and, through
 * bindRepositoryProviders, the file-system and client layers.
 */
val commonAppDataSource = DI.Module("commonAppDataSource") {
    commonAppDataSourceInit()
}

// The file-system repositories, and the tool that migrates their folder to the current version.
private fun DI.Builder.appDataSourceModuleFSInit() {
    bindRepositoryFS()
    // The migration tool receives the storage root and the container itself (di), not individual
    // repositories.
    bind<LocalRepositoryMigrationTool>() with singleton {
        LocalRepositoryMigrationTool(instance<Path>("dbPath"), di)
    }
    // the signed-in user's details are kept in the repositories' folder, across restarts
    bind<AuthorizationStore>() with singleton { instance<AuthorizationDetailsRepositoryFS>() }
}

// The sync server's HTTP client and the repositories that work through it.
private fun DI.Builder.appDataSourceModuleClientInit() {
    // The order of these two calls does not matter for lookups, because every binding here is a
    // lazy singleton found by type when first requested.
    bindRemoteRepositoriesConfiguration()
    bindRepositoryClient()
}

private fun DI.Builder.appRepositoriesMiscInit() {
    // The repositories' garbage collectors run in their stated order
    bind<AppGarbageCollector>() with singleton {
        // allInstances gathers every binding in the container whose type is a GarbageCollector,
        // including bindings from other modules. Building the manager therefore creates all of
        // those collectors at that moment.
        GarbageCollectorManagerImpl(
            allInstances<GarbageCollector<*>>().sortedWith(AppDataProviderModuleAppRepositoriesMiscLambdaInlinedSortedByClosure0x0x1<Any>())
        )
    }
    // Both managers take the repository interface, which bindRepositoryProviders resolves to the
    // provider, not to a local or remote implementation.
    bind<GroupsManager>() with singleton {
        GroupsManager(instance<GroupsRepository>())
    }
    bind<UiTeamManager>() with singleton {
        UiTeamManager(instance<TeamsRepository>())
    }
    // Bound under its concrete class. The GarbageCollector<FlowId> it takes is not bound in this
    // file and must come from elsewhere in the container.
    bind<DesignRunTablesRepositoryInMemoryWithGC>() with singleton {
        DesignRunTablesRepositoryInMemoryWithGC(instance<ConnectorProvider>(), instance<GarbageCollector<FlowId>>())
    }
}

/**
 * The misc bindings are imported here. The providers, and through them the file-system and client
 * modules, are added by bindRepositoryProviders.
 */
private fun DI.Builder.commonAppDataSourceInit() {
    import(appRepositoriesMisc)
    bindRepositoryProviders()
}

// Binds the file-system backed repositories and helpers as singletons.
private fun DI.Builder.bindRepositoryFS() {
    // Each block passes its own binding context (this) to a factory further down. The repository
    // is created once, on first lookup, and shared after that.
    bind<DBVersionsRepositoryFS>() with singleton {
        createDBVersionsRepository(this)
    }
    bind<AuthorizationDetailsRepositoryFS>() with singleton {
        createAuthorizationDetailsRepository(this)
    }
    bind<PromptsRepositoryFS>() with singleton {
        createPromptsRepository(this)
    }
    bind<ReportsRepositoryFS>() with singleton {
        createReportsRepository(this)
    }
    bind<ConnectorsRepositoryFS>() with singleton {
        createConnectorsRepository(this)
    }
    bind<FileLinksRepositoryFS>() with singleton {
        createFileLinksRepository(this)
    }
    // The local parser is built from the FileContentRegistry alone, with no storage root, Lifetime
    // or Json.
    bind<FileParserLocal>() with singleton {
        createFileParserLocal(this)
    }
    bind<GraphMemoryRepositoryFS>() with singleton {
        createGraphMemoryRepository(this)
    }
    // From here the factories are extension functions on the binding context instead of taking it
    // as a parameter. Both forms resolve from the same container.
    bind<FlowsRepositoryFS>() with singleton {
        createFlowsRepositoryFS()
    }
    bind<UserFunctionsRepositoryFS>() with singleton {
        createUserFunctionsRepositoryFS()
    }
    bind<FlowJobsRepositoryFS>() with singleton {
        createFlowJobsRepositoryFS()
    }
    bind<NodeTableViewRepositoryFS>() with singleton {
        createNodeTableViewRepositoryFS()
    }
    bind<DatasetsRepositoryFS>() with singleton {
        createDatasetsRepositoryFS()
    }
    bind<DriveItemsRepositoryFS>() with singleton {
        createDriveItemsRepositoryFS()
    }
    bind<EnrichmentApiKeyRepositoryFS>() with singleton {
        enrichmentApiKeyRepository()
    }
    bind<EnrichmentApiKeyDefaultRepositoryFS>() with singleton {
        enrichmentApiKeyDefaultRepository()
    }
    bind<UserTablesRepositoryFS>() with singleton {
        userTablesRepository()
    }
    bind<JobRunTablesRepositoryFS>() with singleton {
        jobRunTablesRepository()
    }
    bind<JobRunsRepositoryFS>() with singleton {
        jobRunsRepository()
    }
    // A GroupsRepositoryStub takes the file-system slot for groups.
    bind<GroupsRepositoryStub>() with singleton {
        groupsRepository()
    }
    bind<TeamsRepositoryLocal>() with singleton {
        createTeamsRepositoryLocal()
    }
    bind<FlowGraphManagerFS>() with singleton {
        createFlowGraphManagerFS()
    }
}

// The repositories that work through the sync server.
private fun DI.Builder.bindRepositoryClient() {
    // This client is built through a helper. The rest use bindSingleton, which binds each client
    // under its concrete class (the lambda's return type), so the interface types stay free for
    // the providers.
    bind<DBVersionsRepositoryClient>() with singleton {
        createDBVersionsRepositoryClient()
    }

    bindSingleton {
        PromptsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        ReportsRepositoryClient(instance<HttpClient>())
    }

    bindSingleton {
        EnrichmentApiKeyRepositoryClient(instance<HttpClient>())
    }

    // Besides the HTTP client, the connectors client also takes the AppRemoteConfigSource.
    bindSingleton {
        ConnectorsRepositoryClient(instance<HttpClient>(), instance<AppRemoteConfigSource>())
    }

    // This client needs the local storage root under the "dbPath" tag as well as the HTTP client.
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

    // Besides the HTTP client, the flows client takes a Lifetime and the ElementFactory.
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

    // The untagged argument is inferred from the constructor's parameter type. The tagged one
    // resolves whatever is bound under "dbPath", as for the file-links client.
    bindSingleton {
        JobRunTablesRepositoryClient(
            instance(tag = "dbPath"),
            instance()
        )
    }
    // With no type argument, each lookup resolves whatever the constructor's parameter type is
    // bound to. Changing a parameter to an interface type would silently switch the lookup to that
    // interface's binding, which is the provider.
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

// Each provider combines the sync sentinel, its file-system repository and its remote client;
// the repositories' interfaces resolve to the providers.
fun DI.Builder.bindRepositoryProviders() {
    import(appDataSourceModuleFS)
    import(appDataSourceModuleClient)

    // Positional instance() calls resolve by each constructor parameter's declared type. The
    // providers further down name their sentinel, local and remote arguments instead. Since this
    // function imports the file-system and client modules itself, a container using it already has
    // both.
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

    // Provides the EnrichmentApiKeyRepositoryProvider, which contains the EnrichmentApiKeyRepositoryFS and EnrichmentApiKeyRepositoryClient instances.
    bind<EnrichmentApiKeyRepositoryProvider>() with singleton {
        EnrichmentApiKeyRepositoryProvider(
            syncServerSentinel = instance<SyncServerSentinel>(),
            localRepository = instance<EnrichmentApiKeyRepositoryFS>(),
            remoteRepository = instance<EnrichmentApiKeyRepositoryClient>(),
        )
    }

    // Provides the FileLinksRepositoryProvider, which contains the FileLinksRepositoryFS and FileLinksRepositoryClient instances.
    bind<FileLinksRepositoryProvider>() with singleton {
        FileLinksRepositoryProvider(
            syncServerSentinel = instance<SyncServerSentinel>(),
            localRepository = instance<FileLinksRepositoryFS>(),
            remoteRepository = instance<FileLinksRepositoryClient>(),
        )
    }

    // Provides the FileParserProvider, which contains the FileParserLocal and FileParserClient instances.
    bind<FileParserProvider>() with singleton {
        // Unlike the sentinel-based providers, the parser provider gets no SyncServerSentinel,
        // only the two parser implementations.
        FileParserProvider(
            fileParserLocal = instance<FileParserLocal>(),
            fileParserClient = instance<FileParserClient>(),
        )
    }

    // Provides the DriveItemsRepositoryProvider, which contains the DriveItemsRepositoryFS and DriveItemsRepositoryClient instances.
    bind<DriveItemsRepositoryProvider>() with singleton {
        DriveItemsRepositoryProvider(
            syncServerSentinel = instance<SyncServerSentinel>(),
            localRepository = instance<DriveItemsRepositoryFS>(),
            remoteRepository = instance<DriveItemsRepositoryClient>(),
        )
    }

    // Provides the GraphMemoryRepositoryProvider, which contains the GraphMemoryRepositoryFS and GraphMemoryRepositoryClient instances.
    bind<GraphMemoryRepositoryProvider>() with singleton {
        GraphMemoryRepositoryProvider(
            syncServerSentinel = instance<SyncServerSentinel>(),
            localRepository = instance<GraphMemoryRepositoryFS>(),
            remoteRepository = instance<GraphMemoryRepositoryClient>(),
        )
    }

    // Provides the FlowsRepositoryProvider, which contains the FlowsRepositoryFS, FlowsRepositoryClient and ElementFactory instances.
    bind<FlowsRepositoryProvider>() with singleton {
        FlowsRepositoryProvider(
            syncServerSentinel = instance<SyncServerSentinel>(),
            localRepository = instance<FlowsRepositoryFS>(),
            remoteRepository = instance<FlowsRepositoryClient>(),
            elementFactory = instance<ElementFactory>(),
        )
    }

    // These six providers are built by helper functions that receive the binding context (this).
    // The next three use extension helpers defined at the end of this file.
    bind<UserFunctionsRepositoryProvider>() with singleton { bindRepositoryProvidersLambda11(this) }
    bind<FlowJobsRepositoryProvider>() with singleton { bindRepositoryProvidersLambda12(this) }
    bind<NodeTableViewRepositoryProvider>() with singleton { bindRepositoryProvidersLambda13(this) }
    bind<UserTablesRepositoryProvider>() with singleton { bindRepositoryProvidersLambda14(this) }
    bind<GroupsRepositoryProvider>() with singleton { bindRepositoryProvidersLambda15(this) }
    bind<TeamsRepositoryProvider>() with singleton { bindRepositoryProvidersLambda16(this) }
    bind<JobRunTablesRepositoryProvider>() with singleton { jobRunTablesRepositoryProvider() }
    bind<JobRunsRepositoryProvider>() with singleton { jobRunsRepositoryProvider() }
    bind<FlowGraphManagerProvider>() with singleton { flowGraphManagerProvider() }

    // Each interface is bound to a block that returns the provider singleton. Looking up the
    // interface or the provider yields the same object, and it is created only once.
    bind<DBVersionsRepository>() with singleton { instance<DBVersionsRepositoryProvider>() }
    bind<PromptsRepository>() with singleton { instance<PromptsRepositoryProvider>() }
    bind<ReportsRepository>() with singleton { instance<ReportsRepositoryProvider>() }
    bind<ConnectorsRepository>() with singleton { instance<ConnectorsRepositoryProvider>() }
    // ConnectorSource chains through ConnectorsRepository to the same
    // ConnectorsRepositoryProvider. This compiles only because ConnectorsRepository is a subtype
    // of ConnectorSource.
    bind<ConnectorSource>() with singleton { instance<ConnectorsRepository>() }
    bind<EnrichmentApiKeyRepository>() with singleton { instance<EnrichmentApiKeyRepositoryProvider>() }
    bind<FileLinksRepository>() with singleton { instance<FileLinksRepositoryProvider>() }
    bind<FileParser>() with singleton { instance<FileParserProvider>() }
    bind<DriveItemsRepository>() with singleton { instance<DriveItemsRepositoryProvider>() }
    bind<GraphMemoryRepository>() with singleton { instance<GraphMemoryRepositoryProvider>() }
    bind<FlowsRepository>() with singleton { instance<FlowsRepositoryProvider>() }
    bind<UserFunctionsRepository>() with singleton { instance<UserFunctionsRepositoryProvider>() }
    bind<FlowJobsRepository>() with singleton { instance<FlowJobsRepositoryProvider>() }
    bind<NodeTableViewRepository>() with singleton { instance<NodeTableViewRepositoryProvider>() }
    bind<UserTablesRepository>() with singleton { instance<UserTablesRepositoryProvider>() }
    bind<GroupsRepository>() with singleton { instance<GroupsRepositoryProvider>() }
    bind<TeamsRepository>() with singleton { instance<TeamsRepositoryProvider>() }
    bind<JobRunTablesRepository>() with singleton { instance<JobRunTablesRepositoryProvider>() }
    bind<JobRunsRepository>() with singleton { instance<JobRunsRepositoryProvider>() }
    // Log lookups and state lookups both end at the single JobRunsRepositoryProvider, by way of
    // JobRunsRepository, so JobRunsRepository must extend both interfaces.
    bind<JobRunLogRepository>() with singleton { instance<JobRunsRepository>() }
    bind<JobRunStateRepository>() with singleton { instance<JobRunsRepository>() }
    bind<FlowGraphManager>() with singleton { instance<FlowGraphManagerProvider>() }
    // FlowsImporter is served by the same FlowsRepositoryProvider as FlowsRepository, through that
    // interface's binding.
    bind<FlowsImporter>() with singleton { instance<FlowsRepository>() }
    // The migration copies the local repositories to the sync server through the clients
    bind<MigrationService>() with singleton {
        // The file-system arguments are inferred from parameter types. The clients carry explicit
        // type arguments, which pin each lookup to the concrete client binding whatever the
        // parameter's declared type. User actions are passed only as a client, with no file-system
        // counterpart.
        MigrationServiceImpl(
            syncServerSentinel = instance(),
            connectorsRepositoryFS = instance(),
            connectorsRepositoryClient = instance<ConnectorsRepositoryClient>(),
            enrichmentApiKeyRepositoryFS = instance(),
            enrichmentApiKeyRepositoryClient = instance<EnrichmentApiKeyRepositoryClient>(),
            enrichmentApiKeyDefaultRepository = instance(),
            fileLinksRepositoryFS = instance(),
            fileLinksRepositoryClient = instance<FileLinksRepositoryClient>(),
            driveItemsRepositoryFS = instance(),
            driveItemsRepositoryClient = instance<DriveItemsRepositoryClient>(),
            userTablesRepositoryFS = instance(),
            userTablesRepositoryClient = instance<UserTablesRepositoryClient>(),
            flowsRepositoryFS = instance(),
            flowsRepositoryClient = instance<FlowsRepositoryClient>(),
            graphMemoryRepositoryFS = instance(),
            graphMemoryRepositoryClient = instance<GraphMemoryRepositoryClient>(),
            flowJobsRepositoryFS = instance(),
            flowJobsRepositoryClient = instance<FlowJobsRepositoryClient>(),
            jobRunsRepositoryFS = instance(),
            jobRunsRepositoryClient = instance<JobRunsRepositoryClient>(),
            jobRunTablesRepositoryFS = instance(),
            jobRunTablesRepositoryClient = instance<JobRunTablesRepositoryClient>(),
            reportsRepositoryFS = instance(),
            reportsRepositoryClient = instance<ReportsRepositoryClient>(),
            userActionsRepository = instance<UserActionsRepositoryClient>(),
        )
    }
}

// Singleton factories that build each file-system repository and the local file parser
// from the container's bindings.

private fun createDBVersionsRepository(singleton: NoArgBindingDI<*>): DBVersionsRepositoryFS {
    // dbPath is the Path bound under that tag, the storage root shared by the file-system
    // repositories. Lifetime and Json are untagged bindings, so every factory gets the same two
    // instances.
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return DBVersionsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

/**
 * This repository takes the same three inputs as the DB-versions repository. The file-system
 * module also exposes this instance as AuthorizationStore.
 */
private fun createAuthorizationDetailsRepository(singleton: NoArgBindingDI<*>): AuthorizationDetailsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return AuthorizationDetailsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

/**
 * Besides the usual three inputs, the prompts repository gets DefaultPrompts, which is resolved
 * first.
 */
private fun createPromptsRepository(singleton: NoArgBindingDI<*>): PromptsRepositoryFS {
    val defaultPrompts: DefaultPrompts = singleton.instance()
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return PromptsRepositoryFS(
        defaultPrompts,
        dbPath,
        fileIoLifetime,
        appJsonConfig
    )
}

private fun createReportsRepository(singleton: NoArgBindingDI<*>): ReportsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return ReportsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createConnectorsRepository(singleton: NoArgBindingDI<*>): ConnectorsRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return ConnectorsRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

private fun createFileLinksRepository(singleton: NoArgBindingDI<*>): FileLinksRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return FileLinksRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

/**
 * This factory ignores dbPath and the file-I/O Lifetime.
 */
private fun createFileParserLocal(singleton: NoArgBindingDI<*>): FileParserLocal {
    val contentRegistry: FileContentRegistry = singleton.instance()
    return FileParserLocal(contentRegistry)
}

private fun createGraphMemoryRepository(singleton: NoArgBindingDI<*>): GraphMemoryRepositoryFS {
    val dbPath: Path = singleton.instance(tag = "dbPath")
    val fileIoLifetime: Lifetime = singleton.instance()
    val appJsonConfig: Json = singleton.instance()
    return GraphMemoryRepositoryFS(dbPath, fileIoLifetime, appJsonConfig)
}

// ----------------------------------------------
// Factory method for creating backed repositories
// ----------------------------------------------

private fun <S : Any> NoArgBindingDI<S>.createFlowsRepositoryFS(): FlowsRepositoryFS {
    // The first positional argument of instance is the tag, here "dbPath". The other three
    // arguments are inferred from the constructor's parameter types.
    val path = instance<Path>("dbPath")
    val repo = FlowsRepositoryFS(path, instance(), instance(), instance())
    return repo
}

private fun <S : Any> NoArgBindingDI<S>.createUserFunctionsRepositoryFS(): UserFunctionsRepositoryFS {
    val path = instance<Path>("dbPath")
    return UserFunctionsRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createFlowJobsRepositoryFS(): FlowJobsRepositoryFS {
    val path = instance<Path>("dbPath")
    // The flows dependency here is the file-system repository itself, not the FlowsRepository
    // interface that resolves to the provider.
    return FlowJobsRepositoryFS(path, instance(), instance(), instance<FlowsRepositoryFS>())
}

private fun <S : Any> NoArgBindingDI<S>.createNodeTableViewRepositoryFS(): NodeTableViewRepositoryFS {
    val path = instance<Path>("dbPath")
    return NodeTableViewRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createDatasetsRepositoryFS(): DatasetsRepositoryFS {
    val path = instance<Path>("dbPath")
    return DatasetsRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createDriveItemsRepositoryFS(): DriveItemsRepositoryFS {
    val path = instance<Path>("dbPath")
    // Unlike its neighbours, this repository takes the FlowsRepository interface, that is, the
    // provider. Creating it also builds FlowsRepositoryProvider and, through it,
    // FlowsRepositoryClient and the HttpClient.
    return DriveItemsRepositoryFS(path, instance(), instance(), instance<FlowsRepository>())
}

// Singleton builders for the file-system repositories; each pulls its
// dependencies from the DI container, the storage root under the "dbPath" tag.

private fun NoArgBindingDI<Any>.enrichmentApiKeyRepository() =
    EnrichmentApiKeyRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<EnrichmentApiKeyDefaultRepositoryFS>()
    )

/**
 * This repository has no repository dependencies. EnrichmentApiKeyRepositoryFS takes this instance
 * as its last argument, so resolving that repository creates this one first.
 */
private fun NoArgBindingDI<Any>.enrichmentApiKeyDefaultRepository() =
    EnrichmentApiKeyDefaultRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>()
    )

/**
 * Besides the usual three inputs, the user-tables repository pulls the ConnectorProvider and the
 * job-run and design-run table garbage collectors. None of these is bound in this file.
 */
private fun NoArgBindingDI<Any>.userTablesRepository() =
    UserTablesRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<ConnectorProvider>(),
        instance<JobRunTablesGarbageCollector>(),
        instance<DesignRunTablesGarbageCollector>()
    )

/**
 * The job-run tables repository is handed the JobRunsGarbageCollector, which is not bound in this
 * file.
 */
private fun NoArgBindingDI<Any>.jobRunTablesRepository() =
    JobRunTablesRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<JobRunsGarbageCollector>()
    )

/**
 * Job runs depend on the file-system flows and flow-jobs repositories. FlowJobsRepositoryFS needs
 * FlowsRepositoryFS too, and both get the same shared singleton.
 */
private fun NoArgBindingDI<Any>.jobRunsRepository() =
    JobRunsRepositoryFS(
        instance<Path>(tag = "dbPath"),
        instance<Lifetime>(),
        instance<Json>(),
        instance<FlowsRepositoryFS>(),
        instance<FlowJobsRepositoryFS>()
    )

/**
 * The binding context goes unused, because the stub takes no arguments.
 */
private fun NoArgBindingDI<Any>.groupsRepository() =
    GroupsRepositoryStub()

/**
 * The local teams repository is built from the remote TeamsRepositoryClient, so the file-system
 * layer depends on the client module here.
 */
private fun NoArgBindingDI<*>.createTeamsRepositoryLocal(): TeamsRepositoryLocal {
    return TeamsRepositoryLocal(instance<TeamsRepositoryClient>())
}

/**
 * FlowGraphManagerFS receives the provider-bound flows, flow-jobs and graph-memory interfaces, but
 * the file-system JobRunsRepositoryFS directly, plus a ShareManager from elsewhere.
 */
private fun NoArgBindingDI<*>.createFlowGraphManagerFS(): FlowGraphManagerFS {
    return FlowGraphManagerFS(
        instance<FlowsRepository>(),
        instance<FlowJobsRepository>(),
        instance<JobRunsRepositoryFS>(),
        instance<GraphMemoryRepository>(),
        instance<ShareManager>(),
    )
}

/**
 * The sync-server settings are read from BackendConfigProvider on each call and passed to
 * createSyncServerHttpClient.
 */
internal fun NoArgBindingDI<*>.createRemoteRepositoriesHttpClient(): HttpClient {
    val syncServerConfig = instance<BackendConfigProvider>().syncServerConfig()
    return createSyncServerHttpClient(syncServerConfig)
}

/**
 * Sets up a client on the JDK java.net.http engine. The BearerAuthProvider and the three
 * serializers are taken from the container through syncClient.di.
 */
internal fun HttpClientConfig<JavaHttpConfig>.configureSyncServerHttpClient(
    syncClient: NoArgBindingDI<*>,
    syncServerConfig: SyncServerConfig,
) {
    // Asks the engine for HTTP/2 and sets its pipelining flag.
    engine {
        pipelining = true
        protocolVersion = java.net.http.HttpClient.Version.HTTP_2
    }

    // A response with status 300 or above makes the call throw a Ktor ResponseException subtype,
    // so callers see a failed status as an exception, not as a returned response.
    expectSuccess = true

    // The delegate is lazy. The provider is looked up on first read, inside the Auth block, which
    // Ktor runs while building the client.
    val bearerAuthProvider: BearerAuthProvider by syncClient.di.instance()

    install(HttpTimeout) {
        // Both limits come from shared Duration constants converted to milliseconds; for example,
        // 10 seconds becomes 10000.
        requestTimeoutMillis = GarrovioSyncServerDataTimeouts.SYNC_DATA_FETCH_TIMEOUT.inWholeMilliseconds
        connectTimeoutMillis = GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT.inWholeMilliseconds
    }

    install(Auth) {
        providers.add(bearerAuthProvider)
    }

    // Three converters are registered, each with the serializer instance configured in the
    // container. Ktor picks a converter by the body's content type.
    install(ContentNegotiation) {
        val cbor: Cbor by syncClient.di.instance()
        cbor(cbor)

        val json: Json by syncClient.di.instance()
        json(json)

        val protobuf: ProtoBuf by syncClient.di.instance()
        protobuf(protobuf)
    }

    // Mode.All allows both decompressing gzip responses and compressing request bodies with gzip.
    install(ContentEncoding) {
        gzip()
        mode = ContentEncodingConfig.Mode.All
    }

    // maxRetries = 3 allows at most four attempts. If a ConnectException hits attempts one to
    // three, each is retried; a failure on the fourth is thrown to the caller.
    install(HttpRequestRetry) {
        // Only connection and TLS failures are retried
        retryOnExceptionIf(maxRetries = 3) { _, cause ->
            cause is ConnectException || cause is SSLException
        }

        // The wait between retries grows exponentially and is capped at 10.seconds, which is 10000
        // ms.
        exponentialDelay(maxDelayMs = 10.seconds.inWholeMilliseconds)
    }

    // Every request starts from the configured base URL, so request builders may use paths
    // relative to it.
    install(DefaultRequest) {
        url(syncServerConfig.url)
        // An empty or whitespace-only key sends no X-Api-Key header. The bearer token from Auth
        // still applies.
        if (syncServerConfig.apiKey.isNotBlank()) headers.set("X-Api-Key", syncServerConfig.apiKey)
        // This sets the default content type for request bodies. Serializing a body needs a
        // converter registered for that type above.
        contentType(commonSyncServerContentType)
    }
}

/**
 * Like the inline client bindings, this builds the client from the container's HttpClient.
 */
private fun NoArgBindingDI<*>.createDBVersionsRepositoryClient(): DBVersionsRepositoryClient {
    return DBVersionsRepositoryClient(instance<HttpClient>())
}

// Singleton creators used by bindRepositoryProviders. Each builds one repository
// or provider, pulling its dependencies (sentinel, file-system and client
// implementations) from the container.
private fun NoArgBindingDI<Any>.jobRunTablesRepositoryProvider(): JobRunTablesRepositoryProvider =
    JobRunTablesRepositoryProvider(
        syncServerSentinel = instance<SyncServerSentinel>(),
        localRepository = instance<JobRunTablesRepositoryFS>(),
        remoteRepository = instance<JobRunTablesRepositoryClient>(),
    )

/**
 * Same three-part shape as the other sentinel-based providers: the sentinel, the file-system
 * repository and the remote client.
 */
private fun NoArgBindingDI<Any>.jobRunsRepositoryProvider(): JobRunsRepositoryProvider =
    JobRunsRepositoryProvider(syncServerSentinel = instance<SyncServerSentinel>(), localRepository = instance<JobRunsRepositoryFS>(), remoteRepository = instance<JobRunsRepositoryClient>())

/**
 * Pairs FlowGraphManagerFS, which itself depends on provider-bound interfaces, with
 * FlowGraphManagerClient under one sentinel.
 */
private fun NoArgBindingDI<Any>.flowGraphManagerProvider(): FlowGraphManagerProvider =
    FlowGraphManagerProvider(syncServerSentinel = instance<SyncServerSentinel>(), localRepository = instance<FlowGraphManagerFS>(), remoteRepository = instance<FlowGraphManagerClient>())

private val logger = KotlinLogging.logger {}
