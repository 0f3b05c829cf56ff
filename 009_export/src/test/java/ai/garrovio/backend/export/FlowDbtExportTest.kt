package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.OSFileContent
import ai.garrovio.backend.common.tools.files.OSFolderContent
import ai.garrovio.backend.common.tools.files.OSPathItem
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
    private val schema = "dbt_test_${System.nanoTime()}"

    private fun sql(vararg statements: String) =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            connection.createStatement().use { statement -> statements.forEach { statement.execute(it) } }
        }

    @BeforeTest
    fun createSchema() = sql(
        "CREATE SCHEMA $schema",
        "CREATE TABLE $schema.orders (id integer, customer varchar(20), amount integer)",
        "INSERT INTO $schema.orders VALUES (1, 'ann', 2), (2, 'bob', 4)",
    )

    @AfterTest
    fun tearDown() {
        sql("DROP SCHEMA $schema CASCADE")
        app.close()
    }

    /** Each file of the project by its path, folders ending in `/`. */
    private fun List<OSPathItem>.files(parent: String = ""): Map<String, String> = flatMap { item ->
        when (item) {
            is OSFileContent -> listOf(parent + item.name to item.body)
            is OSFolderContent -> listOf("${parent + item.name}/" to "") + item.children.files("${parent + item.name}/").toList()
        }
    }.toMap()

    @Test
    fun `a flow on PostgreSQL gives a dbt model per node, with the table it reads as a source`() = runBlocking<Unit> {
        val connectorId = app.connectors.create(ExportTestApp.localPostgres("warehouse"))
        val connection = Connection(connectorId, ConnectorType.Postgres)
        val fields = listOf(
            FieldDeclaration("id", PrimitiveType.Integer),
            FieldDeclaration("customer", PrimitiveType.String),
            FieldDeclaration("amount", PrimitiveType.Integer),
        )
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

        val project = app.flowDbtExporter.exportedDbtFlow(flowId, productionMode = true)
        val files = project.toPathItems().files()

        assertEquals(
            listOf(
                "seeds/", "snapshots/", "dbt_project.yml", "models/", "models/schema.yml",
                "models/Mod_Orders.sql", "models/Mod_Big_orders.sql", "models/Mod_Save.sql",
            ),
            files.keys.toList(),
        )
        val models = listOf("Mod_Orders", "Mod_Big_orders", "Mod_Save")
        assertEquals(
            """
            name: 'Big orders'
            config-version: 2
            version: '0.1'
            profile: 'warehouse'
            model-paths: ['models']
            seed-paths: ['seeds']
            test-paths: ['tests']
            analysis-paths: ['analysis']
            macro-paths: ['macros']
            target-path: 'target'
            clean-targets: ['target', 'dbt_modules', 'logs']
            require-dbt-version: ['>=1.0.0', '<2.0.0']
            models:
            """.trimIndent() + models.joinToString("") { "\n  '$it':\n    materialized: 'table'\n    staging:\n      materialized: 'table'" },
            files["dbt_project.yml"],
        )
        val columns = listOf("id", "customer", "amount").joinToString("") {
            "\n          - name: '$it'\n            description: 'TODO: Description'\n            tests: []"
        }
        assertEquals(
            "version: 2\nmodels:" + models.joinToString("") { "\n    - name: '$it'\n      description: ''\n      columns:$columns" } +
                "\nsources:\n    - name: 'main_$schema'\n      schema: '$schema'\n      tables:\n          - name: 'orders'",
            files["models/schema.yml"],
        )
        // the source reads the flow's table as a dbt source, each node after it the model before
        assertContains(files.getValue("models/Mod_Orders.sql"), Regex("""^SELECT "(\w+)"\."id", "\1"\."customer", "\1"\."amount" FROM \{\{ source\('main_$schema', 'orders'\) }} "\1"$"""))
        assertEquals(
            """SELECT "COL0" AS "COL0", "COL1" AS "COL1", "COL2" AS "COL2" FROM {{ ref('Mod_Orders') }} WHERE NOT ({{ ref('Mod_Orders') }}."COL2" > 3)""",
            files["models/Mod_Big_orders.sql"],
        )
        assertEquals(
            """SELECT {{ ref('Mod_Big_orders') }}."COL0", {{ ref('Mod_Big_orders') }}."COL1", {{ ref('Mod_Big_orders') }}."COL2" FROM {{ ref('Mod_Big_orders') }}""",
            files["models/Mod_Save.sql"],
        )
    }
}
