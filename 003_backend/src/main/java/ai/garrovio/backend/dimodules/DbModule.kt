/*
 * Wires the database layer into a Kodein container. commonDbModule declares two sets keyed by
 * connector type, then pulls in the dialect modules, the connector preview module and dbModule.
 * dbModule binds each store, manager and controller as a lazy singleton, resolving constructor
 * arguments by type, or by tag for the file-system paths. Because singletons are built on first
 * retrieval, the order of binds inside dbModule does not matter. Every type requested through
 * instance() must still be bound somewhere in the same container, or retrieval fails at runtime.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.api.connectors.ConnectorController
import ai.garrovio.backend.connectors.db.ConnectivityStore
import ai.garrovio.backend.connectors.db.ConnectorFactory
import ai.garrovio.backend.connectors.db.meta.DatabaseMetaWithConnectorManagerFetcher
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.connectors.provider.ExternalELTConnectorManager
import ai.garrovio.backend.connectors.sources.connectorMetaPreviewModule
import ai.garrovio.backend.dataflow.datamanagers.PromptsManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.store.RestrictionStoreFS
import ai.garrovio.backend.dataflow.store.TokenStore
import ai.garrovio.backend.dataflow.store.TokenStoreFS
import ai.garrovio.backend.db.postgresql.postgresqlModule
import ai.garrovio.backend.db.snowflake.snowflakeModule
import ai.garrovio.backend.repositories.connector.ExternalELTStore
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.gpt.prompts.DefaultPrompts
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.sentinel.store.RestrictionStore
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImpl

import kotlinx.serialization.json.Json

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The block is stored and runs only when a container imports this module, so the reference to
 * dbModule, declared further down, is resolved at that point rather than during file
 * initialisation.
 */
val commonDbModule = DI.Module("commonDb") {
    // Declares empty sets that the imported dialect modules can add their entries to; a dialect
    // that contributes nothing is simply absent from them.
    bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
    bindSet<Pair<ConnectorType, ExpressionCompiler>>()
    import(postgresqlModule)
    import(snowflakeModule)
    import(connectorMetaPreviewModule)
    import(dbModule)
}

val dbModule = DI.Module("DB") {

    bind<ConnectivityStore>() with singleton {
        ConnectivityStore(instance(), instance(), instance())
    }

    //connector
    bind<ConnectorProvider>() with singleton {
        ConnectorProvider(
            instance(),
            instance(),
            instance(),
            instance(),
        )
    }

    bind<ExternalELTConnectorManager>() with singleton {
        ExternalELTConnectorManager(
            instance(),
            instance()
        )
    }

    bind<ExternalELTStore>() with singleton {
        ExternalELTStore(
            instance(),
            instance(),
            instance(),
        )
    }

    // the dialects' expression compilers are collected into a map keyed by connector type
    bind<ConnectorFactory>() with singleton {
        // toMap keeps the last pair for a repeated key. If two compilers are registered for the
        // same connector type, only one map entry survives, and which one depends on the set's
        // iteration order.
        ConnectorFactory(
            instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()
        )
    }

    bind<TokenStore>() with singleton {
        // The enabledTokenStore flag from AuthConfig decides whether this store is active, and it
        // shares the tagged dbPath string with RestrictionStoreFS below.
        TokenStoreFS(
            instance<AuthConfig>().enabledTokenStore,
            instance(),
            instance("dbPath"),
        )
    }

    bind<SuspendDatabaseMetaFetcher>() with singleton {
        DatabaseMetaWithConnectorManagerFetcher(
            instance()
        )
    }

    bind<ConnectorController>() with singleton {
        ConnectorController(
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }


    bind<RestrictionStore>() with singleton {
        // Gated by the same enabledTokenStore flag as the token store, so both stores are turned
        // on or off together by one config value.
        RestrictionStoreFS(
            turnedOn = instance<AuthConfig>().enabledTokenStore,
            serializer = instance(),
            dbPath = instance("dbPath"),
        )
    }

    //prompts
    bind<DefaultPrompts>() with singleton {
        // defaultPromptsPath is a tagged binding, so a String must be bound under exactly that tag
        // elsewhere in the container.
        DefaultPrompts(
            defaultPromptsPath = instance("defaultPromptsPath"),
            serializer = instance()
        )
    }

    bind<PromptsManager>() with singleton { PromptsManager(instance()) }

    //tables
    bind<TableManager>() with singleton {
        // This single instance is handed to both JobRunTableManager and DataImageManager below as
        // their tableManager, so they share its state.
        TableManager(
            lifetime = instance(),
            connectorProvider = instance(),
            userTablesRepository = instance(),
        )
    }

    bind<JobRunTableManager>() with singleton {
        JobRunTableManager(
            tableManager = instance(),
            jobRunTablesRepository = instance(),
            userTablesRepository = instance()
        )
    }

    bind<DesignRunTableManager>() with singleton {
        DesignRunTableManager(
            garbageCollector = instance(),
            designRunTablesRepository = instance()
        )
    }

    //datasource
    bind<DataImageManager>() with singleton {
        // The two repositories are requested with explicit type arguments, while the remaining two
        // parameters are inferred from the constructor.
        DataImageManager(
            tableManager = instance(),
            fileLinksRepository = instance<FileLinksRepository>(),
            driveItemManager = instance<DriveItemManager>(),
            fileParser = instance()
        )
    }
}
