/*
 * Checks end to end that FlowDbtExporter turns a source-filter-destination flow over a real
 * PostgreSQL table into a dbt project whose models, run in dependency order, give the flow's rows.
 * Each test instance makes a schema of its own, fills an orders table before the test and drops
 * the schema with CASCADE after it, which also removes the model tables the test creates. The
 * project is read back through the same gzip and tar path a download uses. The model SQL is then
 * run directly over JDBC once the dbt macros are replaced by plain table names.
 */
package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.gzip
import ai.garrovio.backend.common.tools.files.tar
import ai.garrovio.backend.common.tools.files.writeToArchive
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.NodeId
import java.io.ByteArrayInputStream
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The dbt project of a small flow on the local PostgreSQL server (127.0.0.1:5432, database `test`): a table read,
 * filtered and written back, in a schema of its own dropped at the end.
 */
class FlowDbtExportTest {
    private val app = ExportTestApp()
    /**
     * The nanoTime suffix keeps the schemas of separate runs apart on the shared database.
     */
    private val schema = "dbt_test_${System.nanoTime()}"

    /**
     * Opens a new connection per call; each row becomes a list of its column values, taken by the
     * 1-based JDBC column index.
     */
    private fun rows(query: String): List<List<Any?>> =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            connection.createStatement().executeQuery(query).use { result ->
                buildList { while (result.next()) add((1..result.metaData.columnCount).map { result.getObject(it) }) }
            }
        }

    /**
     * Runs the statements in the given order on one statement object; the first one that throws
     * stops the rest.
     */
    private fun sql(vararg statements: String) =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            connection.createStatement().use { statement -> statements.forEach { statement.execute(it) } }
        }

    /**
     * The order is needed: the schema must exist before the table, and the table before the
     * insert. The two rows have amounts 2 and 4, so "amount > 3" holds only for bob's row.
     */
    @BeforeTest
    fun createSchema() = sql(
        "CREATE SCHEMA $schema",
        "CREATE TABLE $schema.orders (id integer, customer varchar(20), amount integer)",
        "INSERT INTO $schema.orders VALUES (1, 'ann', 2), (2, 'bob', 4)",
    )

    @AfterTest
    fun tearDown() {
        // The schema is dropped before the app is closed; CASCADE also removes orders and the
        // three Mod_ tables the test created.
        sql("DROP SCHEMA $schema CASCADE")
        app.close()
    }

    /** Each file of the project's archive by its path, folders ending in `/`, as the download gives them. */
    private fun DbtProjectFile.archived(): Map<String, String> =
        ByteArrayInputStream(writeToArchive(toPathItems())).gzip().tar().use { tar ->
            generateSequence { tar.nextEntry }.associate { it.name to tar.readBytes().decodeToString() }
        }

    @Test
    fun `a flow on PostgreSQL gives a dbt model per node, with the table it reads as a source`() = runBlocking<Unit> {
        // A second connector on the same local database; its id is what both the source and the
        // destination point at.
        val connectorId = app.connectors.create(ExportTestApp.localPostgres("warehouse"))
        val connection = Connection(connectorId, ConnectorType.Postgres)
        val fields = listOf(
            FieldDeclaration("id", PrimitiveType.Integer),
            FieldDeclaration("customer", PrimitiveType.String),
            FieldDeclaration("amount", PrimitiveType.Integer),
        )
        // The table is named through the connector: database "test", the test's schema, unit
        // "orders", of type TABLE.
        val orders = DatabaseDataImage(
            DataImageId(1),
            ConnectorMetaRequest(connectorId, dbName = "test", schema = schema, unitName = "orders", unitType = TableType.TABLE.name),
        )
        val flowId = app.flows.create(
            "Big orders", null,
            nodes = listOf(
                SourceNode(NodeId("orders"), "Orders", connection, orders, importedFields = fields),
                FilterNode(NodeId("big"), "Big orders", inputNode = NodeAlias(NodeId("orders")), filterExpression = "amount > 3"),
                DestinationNode(
                    NodeId("save"), "Save", inputNode = NodeAlias(NodeId("big")), connection = connection,
                    destinationTableName = "big_orders", destinationSchemaName = schema, destinationCatalogName = "test",
                ),
            ),
        )

        val files = app.flowDbtExporter.exportedDbtFlow(flowId, productionMode = true).archived()

        // The keys come in archive entry order: the two folders, the project file, the schema
        // file, then one model per node in graph order, named "Mod_" plus the node name with
        // spaces turned to underscores ("Big orders" gives "Mod_Big_orders").
        assertEquals(
            listOf(
                "seeds/", "snapshots/", "dbt_project.yml", "models/schema.yml",
                "models/Mod_Orders.sql", "models/Mod_Big_orders.sql", "models/Mod_Save.sql",
            ),
            files.keys.toList(),
        )
        assertContains(files.getValue("dbt_project.yml"), "model-paths: ['models']")
        val columns = listOf("id", "customer", "amount").joinToString("") {
            "\n          - name: '$it'\n            description: 'TODO: Description'\n            tests: []"
        }
        // The Save model gets an empty description, since its node has no group, and carries the
        // three columns of orders, each with a placeholder description and no tests.
        assertContains(files.getValue("models/schema.yml"), "\n    - name: 'Mod_Save'\n      description: ''\n      columns:$columns")
        // the models, run in order as dbt runs them: each reads the one before, the last gives the flow's rows (the filter removes the rows it holds for)
        val models = listOf("Mod_Orders", "Mod_Big_orders", "Mod_Save")
        // The models must be created in this order, because each CREATE TABLE reads the table of
        // the model before it. The source macro for 'main_<schema>' becomes the real orders table,
        // and each ref('X') becomes the quoted table "X" in the test schema, so the SQL runs
        // without dbt.
        models.forEach { model ->
            val sql = files.getValue("models/$model.sql")
                .replace("{{ source('main_$schema', 'orders') }}", "$schema.orders")
                .replace(Regex("""\{\{ ref\('(\w+)'\) }}""")) { "$schema.\"${it.groupValues[1]}\"" }
            sql("CREATE TABLE $schema.\"$model\" AS $sql")
        }
        // Only ann's row (amount 2) is left: the filter removed bob's row, the one with amount 4.
        assertEquals(listOf(listOf(1, "ann", 2)), rows("SELECT id, customer, amount FROM $schema.\"Mod_Save\""))
    }
}
