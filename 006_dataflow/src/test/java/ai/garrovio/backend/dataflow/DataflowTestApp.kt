/*
 * Builds a Kodein container that wires the dataflow services for tests against a live PostgreSQL
 * server, and offers helpers to query that server and tear everything down. A name made from the
 * clock at construction is passed both as the design connector's "db" parameter and as the base of
 * the database the tests read. All file repositories resolve the tagged "dbPath" under a fresh
 * temp folder. Each binding is a lazy singleton, so services are built on first lookup through
 * get() or another binding. Query helpers open one JDBC connection per call. close() ends the
 * lifetime, then drops the database, then deletes the folder.
 */
package ai.garrovio.backend.dataflow

import ai.garrovio.backend.connectors.db.ConnectivityStore
import ai.garrovio.backend.connectors.db.ConnectorFactory
import ai.garrovio.backend.connectors.db.meta.DatabaseMetaWithConnectorManagerFetcher
import ai.garrovio.backend.connectors.provider.ConnectorMetaPreviewManager
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.connectors.provider.ConnectorSource
import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.datasource.DataExtractor
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunProvider
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunGraphNodeUpdater
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.dataflow.share.shareManagerModule
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ConnectorConfig
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.postgresql.postgresqlDesignTimeDbModule
import ai.garrovio.backend.db.postgresql.postgresqlModule
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.gc.AppGarbageCollector
import ai.garrovio.backend.repositories.gc.GarbageCollectorManagerImpl
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepositoryInMemoryWithGC
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunStateRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepository
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepository
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.cloud.services.ai.ChatCompletionAIService
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.dataSources.csv.descriptor.CsvFileDataImageTypeDescriptor
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import ai.garrovio.api.clients.externalNodeClientModule
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.enrichment.EnrichmentServiceImpl
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.expressions.functions.functionsModule
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.GPTManagerImpl
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.graph.dimodules.graphManagerModule
import ai.garrovio.graph.dimodules.prodFlowSettingsModule
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.allInstances
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The app's data-flow wiring, bound as the app's modules bind it, on the local PostgreSQL server (127.0.0.1:5432,
 * trust authentication) in a database of its own, and with the file repositories in a new folder.
 */
class DataflowTestApp : AutoCloseable {
    /**
     * System.nanoTime() gives each instance a distinct suffix, so repeated or parallel test apps
     * get different database names; the same value goes into the connector's "db" parameter below.
     */
    private val name = "dataflow_test_${System.nanoTime()}"

    /** The database the app keeps its tables in: the design-time database makes it, named after [name]. */
    val database = "${name}_garrovio"
    /**
     * Created as soon as the app is constructed; its "db" and "output" subpaths back the tagged
     * Path bindings, and close() deletes the whole tree.
     */
    val folder: java.nio.file.Path = Files.createTempDirectory("dataflow")
    /**
     * Nested under eternalLifetime, so terminating it in close() ends only this app's lifetime and
     * leaves the parent running.
     */
    private val lifetime = eternalLifetime.createNested()

    /**
     * Every binding uses singleton, so each lambda runs at most once, on first resolution, and all
     * dependents share that one object.
     */
    val di = DI {
        bind<Lifetime>() with singleton { lifetime }
        // ignoreUnknownKeys lets JSON carrying extra fields still be read, and encodeDefaults
        // writes properties that hold their default values instead of omitting them.
        bind<Json>() with singleton { Json { ignoreUnknownKeys = true; encodeDefaults = true } }
        // The two Path bindings differ only by tag, so every consumer must ask for
        // instance("dbPath") or instance("outputPath") by name; an untagged Path lookup would
        // match neither.
        bind<Path>("dbPath") with singleton { Path(folder.resolve("db").toString()) }
        bind<Path>("outputPath") with singleton { Path(folder.resolve("output").toString()) }
        bind<ConnectorConfig>() with singleton { ConnectorConfig(isEmbedded = false) }
        // The design connector's parameters carry [name] under "db", which ties it to this
        // instance's unique name.
        bind<ConnectorMeta>() with singleton {
            ConnectorMeta(
                name = "design", type = ConnectorType.Postgres, username = "postgres", host = "127.0.0.1", port = 5432,
                params = mapOf("db" to listOf(name)),
            )
        }
        // Both sets start empty here; the modules imported below contribute their elements, and
        // the set must be declared before anything can add to it.
        bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
        // ConnectorFactory turns this set into a map with toMap, so if two pairs share a
        // ConnectorType, the later one replaces the earlier.
        bindSet<Pair<ConnectorType, ExpressionCompiler>>()
        import(functionsModule())
        import(graphManagerModule)
        import(prodFlowSettingsModule)
        import(postgresqlModule)
        import(postgresqlDesignTimeDbModule)

        // connectors
        bind<ConnectorFactory>() with singleton { ConnectorFactory(instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()) }
        bind<ConnectivityStore>() with singleton { ConnectivityStore(instance(), instance(), instance()) }
        bind<ConnectorsRepositoryFS>() with singleton { ConnectorsRepositoryFS(instance("dbPath"), instance(), instance()) }
        // Resolves to the ConnectorsRepositoryFS singleton rather than building a new object, so
        // both types share one repository and its state; the same pattern recurs for flows, flow
        // jobs, job runs and tables.
        bind<ConnectorSource>() with singleton { instance<ConnectorsRepositoryFS>() }
        bind<ConnectorProvider>() with singleton {
            // The preview manager is created inline with an empty map rather than resolved from
            // the container.
            ConnectorProvider(instance(), instance(), instance(), ConnectorMetaPreviewManager(emptyMap()))
        }
        bind<ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher>() with singleton {
            DatabaseMetaWithConnectorManagerFetcher(instance())
        }

        // the file repositories
        bind<FlowsRepositoryFS>() with singleton { FlowsRepositoryFS(instance("dbPath"), instance(), instance(), instance()) }
        bind<FlowsRepository>() with singleton { instance<FlowsRepositoryFS>() }
        bind<GraphMemoryRepository>() with singleton { GraphMemoryRepositoryFS(instance("dbPath"), instance(), instance()) }
        bind<FlowJobsRepositoryFS>() with singleton { FlowJobsRepositoryFS(instance("dbPath"), instance(), instance(), instance()) }
        bind<FlowJobsRepository>() with singleton { instance<FlowJobsRepositoryFS>() }
        bind<NodeTableViewRepository>() with singleton { NodeTableViewRepositoryFS(instance("dbPath"), instance(), instance()) }
        bind<DriveItemsRepository>() with singleton { DriveItemsRepositoryFS(instance("dbPath"), instance(), instance(), instance()) }
        bind<FileLinksRepository>() with singleton { FileLinksRepositoryFS(instance("dbPath"), instance(), instance()) }
        bind<ReportsRepository>() with singleton { ReportsRepositoryFS(instance("dbPath"), instance(), instance()) }
        bind<JobRunsRepositoryFS>() with singleton {
            JobRunsRepositoryFS(instance("dbPath"), instance(), instance(), instance(), instance())
        }
        bind<JobRunsRepository>() with singleton { instance<JobRunsRepositoryFS>() }
        // JobRunLogRepository and JobRunStateRepository both resolve through JobRunsRepository to
        // the single JobRunsRepositoryFS, so one object backs all four bindings.
        bind<JobRunLogRepository>() with singleton { instance<JobRunsRepository>() }
        bind<JobRunStateRepository>() with singleton { instance<JobRunsRepository>() }
        bind<JobRunTablesRepositoryFS>() with singleton {
            // The job-runs repository is requested by its concrete FS type, because the
            // constructor takes that class and not the interface.
            JobRunTablesRepositoryFS(instance("dbPath"), instance(), instance(), instance<JobRunsRepositoryFS>())
        }
        bind<JobRunTablesRepository>() with singleton { instance<JobRunTablesRepositoryFS>() }
        // Design-run tables are kept in memory rather than under dbPath; the flows repository is
        // passed by its concrete type.
        bind<DesignRunTablesRepositoryInMemoryWithGC>() with singleton {
            DesignRunTablesRepositoryInMemoryWithGC(instance(), instance<FlowsRepositoryFS>())
        }
        bind<DesignRunTablesRepository>() with singleton { instance<DesignRunTablesRepositoryInMemoryWithGC>() }
        // Receives the job-run and design-run table repositories by concrete type, so it works
        // with the same singletons those bindings expose.
        bind<UserTablesRepository>() with singleton {
            UserTablesRepositoryFS(
                instance("dbPath"), instance(), instance(), instance(),
                instance<JobRunTablesRepositoryFS>(), instance<DesignRunTablesRepositoryInMemoryWithGC>(),
            )
        }
        // Only the three repositories listed here take part in garbage collection; a new
        // collectable repository must be added to this list to be included.
        bind<AppGarbageCollector>() with singleton {
            GarbageCollectorManagerImpl(
                listOf(instance<FlowsRepositoryFS>(), instance<JobRunsRepositoryFS>(), instance<DesignRunTablesRepositoryInMemoryWithGC>()),
            )
        }

        // sharing, for the local user
        bind<UserManager>() with singleton { UserManager() }
        bind<HttpClient>() with singleton { HttpClient(Java) }
        bind<SyncServerSentinel>() with singleton { SyncServerSentinel { "" } }
        import(shareManagerModule)

        // data sources
        bind<CsvFileDataImageTypeDescriptor>() with singleton { CsvFileDataImageTypeDescriptor(instance("outputPath")) }
        bind<XlsFileDataImageTypeDescriptor>() with singleton { XlsFileDataImageTypeDescriptor(instance("outputPath")) }
        // allInstances gathers every binding assignable to FileDataImageTypeDescriptor<FileFormat,
        // in LocalFileOptions>, which here are the CSV and XLS descriptors bound just above; a new
        // file format needs its descriptor bound in this container to be picked up.
        bind<FileContentRegistry>() with singleton {
            FileContentRegistry(allInstances<FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>>())
        }
        bind<FileParser>() with singleton { FileParserLocal(instance()) }
        bind<DatasetSettingsManager>() with singleton { DatasetSettingsManager() }
        bind<DriveItemManager>() with singleton { DriveItemManager(instance(), instance(), instance(), instance(), instance()) }

        // tables
        bind<TableManager>() with singleton { TableManager(instance(), instance(), instance()) }
        bind<JobRunTableManager>() with singleton { JobRunTableManager(instance(), instance(), instance()) }
        bind<DesignRunTableManager>() with singleton { DesignRunTableManager(instance(), instance()) }
        bind<DataImageManager>() with singleton { DataImageManager(instance(), instance(), instance(), instance()) }

        // flows, design runs and job runs
        bind<ReportsManager>() with singleton { ReportsManager(instance()) }
        bind<FlowGraphManager>() with singleton {
            FlowGraphManagerFS(instance(), instance(), instance<JobRunsRepositoryFS>(), instance(), instance())
        }
        bind<FlowManager>() with singleton { FlowManager(instance(), instance(), instance(), instance(), instance(), instance()) }
        bind<DataImporter>() with singleton { DataImporter(instance(), instance()) }
        bind<DataExtractor>() with singleton { DataExtractor(instance()) }
        bind<JobRunsProvider>() with singleton {
            // Passes the container itself, so the provider can resolve more instances later;
            // referencing di inside its own initializer works because this lambda runs only on
            // first lookup, after di has been assigned.
            JobRunsProvider(di, instance(), instance(), instance(), instance(), instance(), instance())
        }
        bind<DesignRunProvider>() with singleton { DesignRunProvider(di, instance(), instance()) }
        // the flows here make no enrichment calls: no keys are set
        bind<EnrichmentApiKeysFetcher>() with singleton {
            // Every key lookup answers null and isPaid answers false for any id, so any code that
            // needs a key finds none.
            object : EnrichmentApiKeysFetcher {
                override fun getApiKeyByKeyId(keyId: EnrichmentApiKeyId): EnrichmentApiKey? = null
                override fun getDefaultApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? = null
                override suspend fun getPaidApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? = null
                override fun isPaid(id: Int): Boolean = false
            }
        }
        bind<EnrichmentCompiler>() with singleton { EnrichmentCompiler(instance()) }
        bind<EnrichmentService>() with singleton { EnrichmentServiceImpl(instance(), instance(), EnrichmentProviderUtils) }
        import(externalNodeClientModule)
        bind<GPTManager>() with singleton {
            // One AIModelConfigs object with an empty model list is shared by the chat service and
            // the manager, so both see the same configuration.
            val configs = AIModelConfigs(emptyList())
            GPTManagerImpl(ChatCompletionAIService(configs), configs, instance())
        }
        bind<DesignRunGraphNodeUpdater>() with singleton { DesignRunGraphNodeUpdater(instance(), instance(), instance()) }
        bind<DesignRunManager>() with singleton { DesignRunManager(instance(), instance(), instance()) }
    }

    /**
     * T is taken from the call site through reified inlining, e.g. get<FlowManager>(); Kodein
     * raises an error when no binding matches the type.
     */
    inline fun <reified T : Any> get(): T = di.direct.instance()

    /** The rows of [query] in the test database, each as its columns' values. */
    fun rows(query: String): List<List<Any?>> = connection(database).use { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery(query).use { result ->
                buildList {
                    // JDBC columns are numbered from 1, hence 1..columnCount; a row of three
                    // columns becomes a three-element list of the driver's Java objects, with SQL
                    // NULL as null.
                    while (result.next()) add((1..result.metaData.columnCount).map { result.getObject(it) })
                }
            }
        }
    }

    /** The rows of [table] in the order of their row ids, without the row id. */
    fun rows(table: Table): List<List<Any?>> {
        // Each dot-separated part is wrapped in double quotes, so PostgreSQL keeps its case:
        // schema.Orders becomes "schema"."Orders".
        val path = table.tablePath.split('.').joinToString(".") { "\"$it\"" }
        // drop(1) removes the first column of SELECT *, so the row id is left out only when
        // SYSTEM_ROW_ID is the table's first column.
        return rows("SELECT * FROM $path ORDER BY \"SYSTEM_ROW_ID\"").map { it.drop(1) }
    }

    /**
     * Runs against the test database on a fresh connection and returns JDBC's execute result,
     * which is true when the statement produced a result set.
     */
    fun execute(statement: String) = sql(database, statement)

    override fun close() {
        // The lifetime is ended before the database is dropped and the folder removed, so work
        // bound to it stops before its storage goes away.
        lifetime.terminate("test end")
        // Runs from the "postgres" database because PostgreSQL cannot drop the database a session
        // is connected to; FORCE ends other sessions still open on it, and IF EXISTS lets close()
        // succeed even if the database was never created.
        sql("postgres", "DROP DATABASE IF EXISTS $database WITH (FORCE)")
        folder.toFile().deleteRecursively()
    }

    /**
     * Opens a new connection on every call and keeps no pool; each caller closes it through use.
     */
    private fun connection(db: String) = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/$db", "postgres", "")

    /**
     * use closes the statement and then the connection even when execute throws, and the exception
     * still reaches the caller.
     */
    private fun sql(db: String, statement: String) = connection(db).use { it.createStatement().use { s -> s.execute(statement) } }
}
