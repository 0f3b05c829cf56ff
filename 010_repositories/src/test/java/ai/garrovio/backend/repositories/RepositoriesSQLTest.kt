/*
 * Tests the SQL repositories against a PostgreSQL database opened through the application's own
 * PostgreSQL module, with every table the tests use dropped and recreated before each test. One
 * test checks that connector reads and writes are filtered by the principal set passed in, and
 * that mergePermissions widens that filter only as far as viewing. The other inserts flow and flow
 * job rows by hand, creates a job run, finishes the principal's running jobs with an error, adds a
 * destination result and an SQL log, and builds the run's descriptor from the same field
 * expressions the repository selects.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.postgresql.postgresqlModule
import ai.garrovio.backend.db.postgresql.repository.PostgreSQLGarrovioDB
import ai.garrovio.backend.repositories.connector.ConnectorsTable
import ai.garrovio.backend.repositories.connector.sql.ConnectorsRepositorySQL
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowKeysTable
import ai.garrovio.backend.repositories.flow.FlowsTable
import ai.garrovio.backend.repositories.flowjob.sql.FlowJobsTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunDestinationNodeResultsTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogsTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunSqlLogsTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunStatesTable
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositorySQL
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsTable
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.api.run.LocalDestinationMeta
import ai.garrovio.core.graph.introspection.kind.enums.ExtensionType
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.api.auth.PermissionAction
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import java.time.LocalDateTime
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/** The SQL repositories on the local PostgreSQL server, in a database of their own (`repositories_garrovio`). */
class RepositoriesSQLTest {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The connection is opened on the first read of garrovioDB, since it is a lazy companion
     * value, and then shared by every test.
     */
    private val db = garrovioDB.db
    /**
     * All the tables the tests touch, dropped and recreated together before each test.
     */
    private val tables = arrayOf(
        ConnectorsTable, FlowKeysTable, FlowsTable, FlowJobsTable, JobRunsTable,
        JobRunStatesTable, JobRunLogsTable, JobRunSqlLogsTable, JobRunDestinationNodeResultsTable,
    )

    @BeforeTest
    fun cleanTables() {
        // Dropping then creating the tables means each test starts with empty tables and fresh
        // ids, whatever earlier tests or runs left behind.
        transaction(db) {
            SchemaUtils.drop(*tables)
            SchemaUtils.create(*tables)
        }
    }

    @Test
    fun `items are read and changed only by the principals their permissions name`() {
        val connectors = ConnectorsRepositorySQL(db, json)
        // create takes the owning principal and a builder that receives the generated id; the item
        // returned carries that id.
        val created = connectors.create("alice") { ConnectorMeta(name = "warehouse", type = ConnectorType.Postgres).withId(it) }
        val id = created.connectorId
        assertEquals(listOf(created), connectors.getAll(setOf("alice")))
        // A principal not named in the permissions sees no connectors at all.
        assertTrue(connectors.getAll(setOf("bob")).isEmpty())
        // For such a principal getOrNull answers with a failed Result rather than a null value.
        assertTrue(connectors.getOrNull(id, setOf("bob")).isFailure)

        // Grants view to the second principal; the merge runs under the owner's principal set, and
        // getOrThrow fails the test if it is refused.
        connectors.mergePermissions(id, created, PermissionsDelta(setOf("bob"), PermissionAction.CAN_VIEW), setOf("alice")).getOrThrow()
        assertEquals("warehouse", connectors.get(id, setOf("bob")).getOrThrow().name)
        // View is enough to read but not to write: the update by the viewer fails and the owner
        // still reads the old name.
        assertTrue(connectors.update(id, created.copy(name = "mine"), setOf("bob")).isFailure)
        assertEquals("warehouse", connectors.get(id, setOf("alice")).getOrThrow().name)
    }

    @Test
    fun `job runs of a gone executor are finished with an error, and described with their destinations`() {
        val jobRuns = JobRunsRepositorySQL(db, json)
        // The job run needs existing flow version and flow job rows, so they are inserted
        // directly, with empty JSON bodies and permission arrays naming the one principal used
        // throughout.
        val (flowJobId, flowVersionId) = transaction(db) {
            val flowKey = FlowKeysTable.insertAndGetId { }
            val flow = FlowsTable.insertAndGetId {
                it[flowId] = flowKey
                it[FlowsTable.json] = "{}"
                it[readingPermissions] = arrayOf("alice")
                it[writingPermissions] = arrayOf("alice")
            }
            val flowJob = FlowJobsTable.insertAndGetId {
                it[flowId] = flowKey
                it[FlowJobsTable.json] = "{}"
                it[readingPermissions] = arrayOf("alice")
                it[writingPermissions] = arrayOf("alice")
            }
            // The generated row ids become the flow job and flow version identifiers the run
            // refers to.
            FlowJobId(flowJob.value) to FlowVersionId(flow.value)
        }
        // create passes the generated id into the builder, which turns it into the run's JobRunId.
        val jobRun = jobRuns.create("alice") { id ->
            JobRunInfo(JobRunId(id), flowJobId, flowVersionId, "run", LocalDateTime.now(), ExactFlowSettings(), false, JobRunCreator.MANUAL)
        }
        jobRuns.newState(jobRun.id, JobRunState.Running)
        // The run is listed for its flow job when read with the owner's principal set.
        assertEquals(listOf(jobRun.id), jobRuns.getJobRunInfosByFlowJob(flowJobId, setOf("alice")).map { it.id })

        // Finishes this principal's unfinished runs with an error; the end of the test checks the
        // resulting state and the single log line it writes.
        jobRuns.finishJobsWithError("alice")
        // A destination result that is stored as JSON and must come back unchanged in the
        // descriptor.
        val destination = DestinationNodeResult(NodeId("out"), "out", LocalDestinationMeta("out.csv", "results/", ExtensionType.CSV), DestinationState.Succeed)
        transaction(db) {
            JobRunDestinationNodeResultsTable.insert {
                it[jobRunId] = jobRun.id.id
                it[nodeId] = "out"
                // Inside the insert lambda the table is the receiver, so a bare json would name
                // its column; the test's Json instance has to be named through the class.
                it[JobRunDestinationNodeResultsTable.json] = this@RepositoriesSQLTest.json.encodeToString(DestinationNodeResult.serializer(), destination)
            }
            // One SQL log row is enough for the descriptor to report hasSqlList.
            JobRunSqlLogsTable.insert {
                it[jobRunId] = jobRun.id.id
                it[value] = "select 1"
            }
        }
        // The descriptor is built from this flow value as passed in; its graph is an empty
        // declaration.
        val flow = FlowInfo(
            FlowId(1), flowVersionId, createdAt = LocalDateTime.now(), updatedAt = LocalDateTime.now(), name = "Sales",
            isDeleted = false, graph = ElementFactory().createGraphDeclaration(emptyList()), flowSettings = null,
        )
        val descriptor = transaction(db) {
            // Selects the same columns and field expressions the repository exposes, so the single
            // row can be handed to getJobRunDescriptor in the shape it reads.
            JobRunsTable.select(JobRunsTable.state, JobRunsTable.updateAt, jobRuns.dataDestinationsField, jobRuns.jobRunsSqlLogsField)
                .where { JobRunsTable.id eq jobRun.id.id }
                .single()
                .let {
                    jobRuns.getJobRunDescriptor(
                        jobRun, flow, it[JobRunsTable.state], it[JobRunsTable.updateAt],
                        it[jobRuns.dataDestinationsField], it[jobRuns.jobRunsSqlLogsField],
                    )
                }
        }
        // FinishedError comes from finishJobsWithError, which also filled resultDate.
        assertEquals(JobRunState.FinishedError, descriptor.state)
        assertNotNull(descriptor.resultDate)
        assertTrue(descriptor.hasSqlList)
        assertEquals(listOf(destination), descriptor.dataDestinations.toList())
        val logs = transaction(db) { JobRunLogsTable.selectAll().map { it[JobRunLogsTable.value] } }
        // The only log row is the one finishJobsWithError wrote.
        assertEquals(listOf("Executor was not alive"), logs)
    }

    private companion object {
        /** The application's database on the local server, through the PostgreSQL module's own connection code. */
        val garrovioDB: PostgreSQLGarrovioDB by lazy {
            // The DI container holds just what the PostgreSQL module is imported into: two set
            // bindings the module adds to, a function table also bound as the declaration
            // provider, and a settings manager.
            val di = DI {
                bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
                bindSet<Pair<ConnectorType, ExpressionCompiler>>()
                bind<FunctionTable>() with singleton { FunctionTable() }
                bind<FunctionDeclarationProvider>() with singleton { instance<FunctionTable>() }
                bind<FlowSettingsManager>() with singleton { FlowSettingsManager() }
                import(postgresqlModule)
            }
            // Picks the Postgres compiler from the set the module filled; getValue throws if none
            // was added for that type.
            val compiler = di.direct.instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap().getValue(ConnectorType.Postgres)
            // Connects as the postgres user to the local server on port 5432, with the database
            // named in params.
            val meta = ConnectorMeta(
                name = "local", type = ConnectorType.Postgres, username = "postgres", host = "127.0.0.1", port = 5432,
                params = mapOf("db" to listOf("repositories")),
            )
            // Bound to the eternal lifetime, so no test ever closes this database.
            PostgreSQLGarrovioDB(eternalLifetime, meta, compiler)
        }
    }
}
