/*
 * Builds, for the tests, the object graph the export code works with: a nested lifetime, one fresh
 * temporary folder shared by every file-backed repository, and a connector provider whose
 * connectivity store uses a PostgreSQL user-tables database as the design-time database. The
 * archive side (projectSerializer and flowImporter) is built eagerly with the instance. The dbt
 * side is all `by lazy`, so a test that never reads flowDbtExporter never creates the job-run
 * repositories, the table manager or the flow manager. Dialect compilers come from the companion's
 * DI container, and every repository and the database receive the same lifetime, which close ends.
 */
package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.connectors.db.ConnectivityStore
import ai.garrovio.backend.connectors.db.meta.DatabaseMetaWithConnectorManagerFetcher
import ai.garrovio.backend.connectors.db.ConnectorFactory
import ai.garrovio.backend.connectors.provider.ConnectorMetaPreviewManager
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.ReportsManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParserLocal
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.postgresql.postgresqlModule
import ai.garrovio.backend.db.postgresql.repository.PostgreSQLUserTablesDB
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryFS
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepositoryInMemoryWithGC
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryFS
import ai.garrovio.backend.repositories.reports.ReportsRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.dataSources.csv.descriptor.CsvFileDataImageTypeDescriptor
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.GraphManager
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import java.nio.file.Files
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The pieces of the application the export works with, wired as the application wires them: file repositories in a
 * temporary folder, and the local PostgreSQL server (127.0.0.1:5432, trust authentication, database `test`) as the
 * design-time database. [close] ends what they started.
 */
internal class ExportTestApp {
    /**
     * Nested under the eternal lifetime so that terminating it in close ends only what this
     * instance started; every repository and the design-time database are given it.
     */
    private val lifetime = eternalLifetime.createNested()
    /**
     * A new temporary folder per instance, so the repositories of each test start empty and tests
     * do not see each other's flows or connectors.
     */
    private val dir = Path(Files.createTempDirectory("export-test").toString())
    /**
     * Created up front, because the importer places the files it takes from an archive under it;
     * FlowArchiveTest checks that an imported source's file path starts with this path.
     */
    val exportPath = Path(dir, "export").also { it.createDirectories() }
    /**
     * Not created here; it is handed to the CSV descriptor and to the importer, and an imported
     * destination node gets its string form as destinationFolder.
     */
    val outputPath = Path(dir, "output")
    /**
     * One Json shared by all repositories and both serializers: ignoreUnknownKeys lets stored JSON
     * carry fields these classes lack, and encodeDefaults writes properties even when they hold
     * their default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Turns the DI set of (connector type, compiler) pairs into a map keyed by type; with toMap, a
     * type registered twice keeps its last compiler.
     */
    private val compilers = di.direct.instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()
    private val flowSettingsManager = FlowSettingsManager()
    private val elementFactory = ElementFactory()
    private val graphManager = GraphManager()
    val projectSerializer = ProjectSerializer(json)
    val flows = FlowsRepositoryFS(dir, lifetime, json, elementFactory)
    private val graphMemory = GraphMemoryRepositoryFS(dir, lifetime, json)
    private val fileLinks = FileLinksRepositoryFS(dir, lifetime, json)
    val connectors = ConnectorsRepositoryFS(dir, lifetime, json)

    /**
     * The design-time database is the local server under the connector name "design"; getValue
     * throws NoSuchElementException if the DI set holds no compiler for ConnectorType.Postgres.
     */
    private val designTimeDb = PostgreSQLUserTablesDB(lifetime, isEmbedded = false, localPostgres("design"), compilers.getValue(ConnectorType.Postgres))
    /**
     * Resolves connectors through the file repository, so a connector a test creates through
     * connectors (such as "warehouse" in FlowDbtExportTest) is the one the importer and exporter
     * reach.
     */
    private val connectorProvider = ConnectorProvider(
        lifetime,
        ConnectivityStore(lifetime, designTimeDb, ConnectorFactory(compilers)),
        connectors,
        ConnectorMetaPreviewManager(emptyMap()),
    )

    /**
     * CSV is the only file content type registered, and it is given outputPath; both the drive
     * item manager and the data image manager parse files through this one parser.
     */
    private val fileParser = FileParserLocal(FileContentRegistry(listOf(CsvFileDataImageTypeDescriptor(outputPath))))
    private val driveItemManager = DriveItemManager(
        fileLinks,
        fileParser,
        DriveItemsRepositoryFS(dir, lifetime, json, flows),
        DatasetSettingsManager(),
        NoUsers,
    )

    /**
     * Shares flows, graph memory, file links and the drive item manager with the rest of the app,
     * so a flow it imports can be read back through flows.
     */
    val flowImporter = FlowImporter(
        graphManager, flows, graphMemory, flowSettingsManager, elementFactory, exportPath, outputPath, projectSerializer,
        connectorProvider, fileLinks, driveItemManager,
    )

    // what the dbt export adds: the job-run repositories and the managers of the flows and their tables
    private val flowJobs by lazy { FlowJobsRepositoryFS(dir, lifetime, json, flows) }
    private val jobRuns by lazy { JobRunsRepositoryFS(dir, lifetime, json, flows, flowJobs) }
    private val jobRunTables by lazy { JobRunTablesRepositoryFS(dir, lifetime, json, jobRuns) }
    /**
     * Combines the job-run tables with an in-memory design-run table repository; the table manager
     * and the job-run table manager given to the exporter both read through it.
     */
    private val userTables by lazy {
        UserTablesRepositoryFS(dir, lifetime, json, connectorProvider, jobRunTables, DesignRunTablesRepositoryInMemoryWithGC(connectorProvider, flows))
    }
    private val tableManager by lazy { TableManager(lifetime, connectorProvider, userTables) }
    private val dataImageManager by lazy { DataImageManager(tableManager, fileLinks, driveItemManager, fileParser) }
    /**
     * Reads the same flows and graph memory as the importer; its graph manager reads the flow-job
     * and job-run repositories above.
     */
    private val flowManager by lazy {
        FlowManager(
            flows, graphMemory, NodeTableViewRepositoryFS(dir, lifetime, json), flowSettingsManager,
            FlowGraphManagerFS(flows, flowJobs, jobRuns, graphMemory, NoUsers), ReportsManager(ReportsRepositoryFS(dir, lifetime, json)),
        )
    }

    /**
     * Reading this property first builds the whole lazy chain above; because it shares
     * connectorProvider, dataImageManager, flowJobs, jobRuns and jobRunTables with the rest, flows
     * and connectors created through the public repositories are the ones it exports.
     */
    val flowDbtExporter by lazy {
        FlowDbtExporter(
            connectorProvider, DatabaseMetaWithConnectorManagerFetcher(connectorProvider), EnrichmentCompiler(NoApiKeys),
            dataImageManager, flowManager, graphManager, flowJobs, jobRuns, JobRunTableManager(tableManager, jobRunTables, userTables),
            jobRunTables, flowSettingsManager, DataImporter(connectorProvider, dataImageManager), json,
        )
    }

    fun close() = lifetime.terminate("test end")

    /** No enrichment keys: the flows here call no enrichment. */
    private object NoApiKeys : EnrichmentApiKeysFetcher {
        override fun getApiKeyByKeyId(keyId: EnrichmentApiKeyId): EnrichmentApiKey? = null
        override fun getDefaultApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? = null
        override suspend fun getPaidApiKeyByProviderId(providerId: EnrichmentProviderId): EnrichmentApiKey? = null
        // Every key id is reported as unpaid, and no lookup above returns a key.
        override fun isPaid(id: Int): Boolean = false
    }

    /** No user shares anything here. */
    private object NoUsers : ShareManager {
        /**
         * Every user lookup finds no one, by id or by e-mail.
         */
        override suspend fun getUserById(id: String): User? = null
        override suspend fun getUserByEmail(email: String): UserInfo? = null
    }

    /**
     * Lives in the companion, so one DI container is built when the class is first used and shared
     * by all instances and tests.
     */
    companion object {
        /** The dialects' registrations, as the application declares them. */
        val di = DI {
            // The two set bindings are declared here so that the imported postgresqlModule can add
            // entries to them; only the compiler set is read in this file.
            bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
            bindSet<Pair<ConnectorType, ExpressionCompiler>>()
            bind<FunctionTable>() with singleton { FunctionTable() }
            // Declarations are served by the same FunctionTable singleton bound just above, not by
            // a second table.
            bind<FunctionDeclarationProvider>() with singleton { instance<FunctionTable>() }
            bind<FlowSettingsManager>() with singleton { FlowSettingsManager() }
            import(postgresqlModule)
        }

        /**
         * Connection settings for the local server as user "postgres" with no password set,
         * database "test" given as a one-item list under the "db" param; only the name differs
         * between the "design" database and a test's "warehouse" connector.
         */
        fun localPostgres(name: String) = ConnectorMeta(
            name = name,
            type = ConnectorType.Postgres,
            username = "postgres",
            host = "127.0.0.1",
            port = 5432,
            params = mapOf("db" to listOf("test")),
        )
    }
}
