/*
 * Exercises PostgreSQL connectors end to end against a live server: setup and checks go over plain
 * JDBC through sql and connections(), while the code under test is reached through
 * ConnectorFactory, PostgresMetaFetcher and ConnectivityStore. The fetcher's cache outlives a
 * single test, so each test starts by invalidating it before its schema is created. The companion
 * builds a DI container only to obtain the per-connector-type expression compilers, which feed one
 * ConnectorFactory shared by every test and the store built on first use.
 */
package ai.garrovio.backend.connectors.db

import ai.garrovio.backend.connectors.db.meta.PostgresMetaFetcher
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.postgresql.postgresqlModule
import ai.garrovio.backend.db.postgresql.repository.PostgreSQLUserTablesDB
import ai.garrovio.backend.db.snowflake.snowflakeModule
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.DatabaseUnitName
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.ConnectorId
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Connectors to the local PostgreSQL server (127.0.0.1:5432, trust authentication, database `test`), through the
 * application's own connection code. Each run works in a schema of its own, dropped at the end.
 */
class PostgresConnectorTest {
    /**
     * The nanoTime suffix sets this instance's schema name apart from those of other instances or
     * runs on the same server; the name is written unquoted into SQL, which works because it is
     * lowercase letters, digits and underscores.
     */
    private val schema = "conn_test_${System.nanoTime()}"
    private val meta = ConnectorMeta(
        name = "local",
        type = ConnectorType.Postgres,
        username = "postgres",
        host = "127.0.0.1",
        port = 5432,
        params = mapOf("db" to listOf("test")),
        connectorId = ConnectorId("connectors-test"),
    )

    /**
     * Opens a fresh JDBC connection for each call and runs the statements in order on it; the
     * empty password works only because the server trusts local connections, and db picks another
     * database of the same server.
     */
    private fun sql(vararg statements: String, db: String = "test") =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/$db", "postgres", "").use { connection ->
            connection.createStatement().use { statement -> statements.forEach { statement.execute(it) } }
        }

    /**
     * Without a unit the request asks for the schema's list of units; with one it asks for that
     * unit's meta, typed as a table.
     */
    private fun request(unit: String? = null) = ConnectorMetaRequest(
        meta.connectorId, schema = schema, unitName = unit, unitType = unit?.let { TableType.TABLE.name },
    )

    /**
     * Each fetch makes a new connection from the shared factory, so anything a later fetch reuses
     * comes from the fetcher, not the connection.
     */
    private suspend fun fetch(unit: String? = null): DatabaseMetaInfo =
        PostgresMetaFetcher.fetchMetaOnDemand(connectors.createConnection(eternalLifetime, meta), request(unit))

    @BeforeTest
    fun createSchema() {
        // The cache is cleared first, so entries left by an earlier test with a schema of another
        // name cannot answer this one.
        PostgresMetaFetcher.invalidate()
        // The view keeps only bob's row (amount 4 > 3); the tests check only that it is listed as
        // a view.
        sql(
            "CREATE SCHEMA $schema",
            "CREATE TABLE $schema.orders (id integer, customer varchar(20), amount numeric, placed timestamp)",
            "INSERT INTO $schema.orders VALUES (1, 'ann', 2.5, now()), (2, 'bob', 4, now())",
            "CREATE VIEW $schema.big_orders AS SELECT * FROM $schema.orders WHERE amount > 3",
        )
    }

    /**
     * CASCADE drops the view and the table along with the schema.
     */
    @AfterTest
    fun dropSchema() = sql("DROP SCHEMA $schema CASCADE")

    @Test
    fun `the meta fetcher lists the schema's tables and views, and a table's columns with their types`() = runBlocking<Unit> {
        // Compared as a set, so the order in which the fetcher lists units does not matter.
        val units = fetch().unitNames!!.toSet()
        assertEquals(setOf(DatabaseUnitName("orders", "TABLE"), DatabaseUnitName("big_orders", "VIEW")), units)

        val orders = fetch("orders").meta!!
        assertEquals(
            listOf("id" to "integer", "customer" to "character varying", "amount" to "numeric", "placed" to "timestamp without time zone"),
            orders.columns.map { it.name to it.dataType },
        )
        // varchar(20) shows up as data type "character varying", with its 20 in the length.
        assertEquals(20, orders.columns.single { it.name == "customer" }.length)
        // The row count is a string; "2" comes from the two inserted rows.
        assertEquals("2", orders.rowsCount)
        assertEquals("$schema.orders", orders.qualified())
    }

    @Test
    fun `the connectivity test passes for the right settings and reports the error of wrong ones`() = runBlocking<Unit> {
        // testConnection gives the databases of the server and, for each, its schemas; the system
        // schemas must not be among them.
        val found = store.testConnection(meta)
        assertTrue(found.dbs.any { it.name == "test" })
        val schemas = found.schemas.single { it.database == "test" }.schemas.toList()
        assertContains(schemas, schema)
        assertTrue("pg_catalog" !in schemas && "information_schema" !in schemas)

        // Nothing listens on port 1, so the driver refuses the connection; the text is looked for
        // along the whole cause chain because the store may wrap the driver's error.
        val wrongPort = assertFailsWith<Exception> { store.testConnection(meta.copy(port = 1)) }
        assertContains(wrongPort.stackTraceText(), "Connection to 127.0.0.1:1 refused")
        // the server trusts every password: a user it does not know stands for wrong credentials
        val wrongUser = assertFailsWith<Exception> { store.testConnection(meta.copy(username = "no_such_user")) }
        assertContains(wrongUser.stackTraceText(), "role \"no_such_user\" does not exist")
    }

    @Test
    fun `the meta cache answers a second fetch without a new query`() = runBlocking<Unit> {
        // The column names are read once, then the table is changed behind the cache's back.
        val first = fetch("orders").meta!!.columns.map { it.name }
        sql("ALTER TABLE $schema.orders ADD COLUMN note text")

        // Still the old list: the second fetch is answered from the cache.
        assertEquals(first, fetch("orders").meta!!.columns.map { it.name })
        PostgresMetaFetcher.invalidate()
        // After invalidation the table is read again, and the added column comes last because ADD
        // COLUMN appends it.
        assertEquals(first + "note", fetch("orders").meta!!.columns.map { it.name })
    }

    @Test
    fun `the meta cache keeps a table apart from a table of that schema and name in another database`() = runBlocking<Unit> {
        // Same server and the same schema and table names, but database root and another connector
        // id, so a cache keyed only on schema and table would hand back the columns of test.
        val other = meta.copy(params = mapOf("db" to listOf("root")), connectorId = ConnectorId("connectors-test-root"))
        sql("CREATE SCHEMA $schema", "CREATE TABLE $schema.orders (sku text)", db = "root")
        try {
            fetch("orders")
            val otherOrders = PostgresMetaFetcher.fetchMetaOnDemand(
                connectors.createConnection(eternalLifetime, other), request("orders").copy(connectorId = other.connectorId),
            )
            assertEquals(listOf("sku"), otherOrders.meta!!.columns.map { it.name })
        } finally {
            // Dropped here because dropSchema only cleans database test.
            sql("DROP SCHEMA $schema CASCADE", db = "root")
        }
    }

    @Test
    fun `a connector the store drops for a changed one gives back the connection of the shared pool it held`() = runBlocking<Unit> {
        // Counts the sessions on database test, leaving out the one this query runs on.
        fun connections() = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = 'test' AND pid <> pg_backend_pid()").apply { next() }.getInt(1)
            }
        }
        // The first connector is set up before the baseline, so its own pooled connections are not
        // counted as growth.
        store.reinitializeConnector(meta)
        val before = connections()
        // Ten changed metas under one connector id, each replacing the connector set up before it.
        repeat(10) { store.reinitializeConnector(meta.copy(name = "local $it")) }

        // If each replaced connector kept its pooled connection, ten replacements would add ten
        // sessions; fewer than five passes.
        assertTrue(connections() - before < 5, "${connections() - before} more connections")
        // The store keeps the last meta under the shared id.
        assertEquals("local 9", store.readConnectorById(meta.connectorId)?.connectorMeta?.name)
    }

    /**
     * Joins the messages of the exception and all its causes with " / "; a missing message counts
     * as empty.
     */
    private fun Throwable.stackTraceText(): String = generateSequence(this) { it.cause }.joinToString(" / ") { it.message.orEmpty() }

    private companion object {
        val di = DI {
            bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
            bindSet<Pair<ConnectorType, ExpressionCompiler>>()
            bind<FunctionTable>() with singleton { FunctionTable() }
            bind<FunctionDeclarationProvider>() with singleton { instance<FunctionTable>() }
            bind<FlowSettingsManager>() with singleton { FlowSettingsManager() }
            import(postgresqlModule)
            import(snowflakeModule)
        }
        /**
         * Turns the pairs into a map by connector type; if two pairs share a type, the later one
         * is kept.
         */
        val compilers = di.direct.instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()
        val connectors = ConnectorFactory(compilers)

        /**
         * Built on first use, so only tests that touch the store connect through its design-time
         * database.
         */
        val store: ConnectivityStore by lazy {
            // The design-time meta points at the same database test and has no connector id of its
            // own.
            val designTimeMeta = ConnectorMeta(
                name = "design", type = ConnectorType.Postgres, username = "postgres", host = "127.0.0.1", port = 5432,
                params = mapOf("db" to listOf("test")),
            )
            val designTimeDb = PostgreSQLUserTablesDB(eternalLifetime, false, designTimeMeta, compilers.getValue(ConnectorType.Postgres))
            ConnectivityStore(eternalLifetime, designTimeDb, connectors)
        }
    }
}
