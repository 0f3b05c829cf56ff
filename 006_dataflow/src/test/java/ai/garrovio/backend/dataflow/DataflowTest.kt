package ai.garrovio.backend.dataflow

import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryFS
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.graph.nodes.ChartNode
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunProvider
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.AddExpressionFieldNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.AggregationDeclaration
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.JoinColumnsDeclaration
import ai.garrovio.graph.nodes.JoinNode
import ai.garrovio.graph.nodes.JoiningTableDeclaration
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.graph.nodes.GroupByNode
import ai.garrovio.graph.nodes.NewFieldDeclaration
import ai.garrovio.graph.nodes.SortByDeclaration
import ai.garrovio.graph.nodes.SortNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.OkNodeState
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import java.math.BigDecimal
import java.sql.Date
import kotlin.io.path.appendText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.poi.ss.usermodel.WorkbookFactory

/** Files imported, design runs and job runs of a small flow, through the app's wiring on the local PostgreSQL server. */
class DataflowTest {
    private val app = DataflowTestApp()

    private val csv = app.folder.resolve("sales.csv").apply {
        writeText(
            """
            city,amount,price,sold
            Paris,3,2.5,2024-01-05
            Lyon,1,4.0,2024-01-06
            Paris,5,1.5,2024-02-01
            Nice,2,10.0,2024-02-03
            Lyon,4,3.0,2024-03-01
            """.trimIndent() + "\n"
        )
    }

    @AfterTest
    fun close() = app.close()

    private fun input(id: String) = NodeAlias(NodeId(id))

    /** The flow: the sales without those of a single item (the filter removes the rows its condition holds for), their totals summed up by city, the biggest first. */
    private suspend fun createFlow(vararg more: Node, image: DataImage? = null): FlowId {
        // The filter drops the rows its condition holds for, so of the five sales only Lyon's
        // single item (amount 1) goes. The group then sums Paris to 7.5 + 7.5 = 15.0 over 2 sales,
        // and the sort puts Nice (20.0) first.
        val nodes = listOf(
            SourceNode(NodeId("source"), "Sales", dataImage = image ?: inferredImage()),
            FilterNode(NodeId("filter"), inputNode = input("source"), filterExpression = "amount < 2"),
            AddExpressionFieldNode(NodeId("total"), inputNode = input("filter"), newFields = listOf(NewFieldDeclaration("total", "amount * price"))),
            GroupByNode(
                NodeId("group"), inputNode = input("total"), groupBy = listOf("city"),
                aggregations = listOf(AggregationDeclaration("sum", "Sum(total)"), AggregationDeclaration("sales", "Count()")),
            ),
            SortNode(NodeId("sort"), inputNode = input("group"), sortBy = listOf(SortByDeclaration("sum", SortKind.DESC))),
        ) + more
        // Nodes passed in `more` are added after the five fixed ones, so they may take any of
        // them, such as "sort", as input.
        return app.get<FlowManager>().createFlow(CreateFlowDto("Sales", nodes))
    }

    /**
     * The image is typed here, since its columns would otherwise all be text. Amount then reads as
     * an integer and price as a float.
     */
    private suspend fun inferredImage() = app.get<DataImageManager>().let { it.typeInferenceIfNeeded(it.createDataImage(csv.toString())) }

    /** A dataset made as a user makes one: the file previewed, then kept; its columns are all text until a run imports it. */
    private suspend fun newDataset(): DriveDataImage {
        val drive = app.get<DriveItemManager>()
        val preview = drive.createPreview(csv.toString())
        // The drive item keeps the preview's file image as it is, untyped. Each test types it
        // itself when it needs to.
        return DriveDataImage(drive.createDriveItem(preview.fileDataImage.id).id, preview.fileDataImage)
    }

    /** The named columns of the table's rows, in the rows' order; a design run keeps the rows a filter removes, marked. */
    private fun TableData.rows(vararg columns: String): List<List<Any?>> = previewRows.indices
        .filterNot { previewRows[it].removed }
        .map { row -> columns.map { column -> requireNotNull(getColumnByName(column)) { "No column $column in ${previewCols.map { it.name }}" }.values[row] } }

    /**
     * Each dotted part is quoted on its own, so public.city_totals becomes "public"."city_totals"
     * and mixed-case names keep their case.
     */
    private fun String.quoted() = split('.').joinToString(".") { "\"$it\"" }

    /**
     * The sales with amount ≥ 2, in the file's order. Lyon,1 is the one removed.
     */
    private val filtered = listOf(listOf("Paris", 3L, 2.5), listOf("Paris", 5L, 1.5), listOf("Nice", 2L, 10.0), listOf("Lyon", 4L, 3.0))
    /**
     * amount * price per kept row: 3 × 2.5, 5 × 1.5, 2 × 10.0 and 4 × 3.0.
     */
    private val totals = listOf(7.5, 7.5, 20.0, 12.0)
    /**
     * city, sum, sales: Paris 7.5 + 7.5 = 15.0 over 2 sales, Nice 20.0 over 1 and Lyon 12.0 over
     * 1, biggest sum first.
     */
    private val sorted = listOf(listOf("Nice", 20.0, 1L), listOf("Paris", 15.0, 2L), listOf("Lyon", 12.0, 1L))

    /** Runs the flow as a job, to its end, which must be a success. */
    private suspend fun runJob(flowId: FlowId): JobRunId {
        val jobRuns = app.get<JobRunsProvider>()
        val started = jobRuns.startJobRunByFlowId(flowId)
        // The first finished state ends the wait, whatever its outcome. A run that never finishes
        // fails the test after 60 seconds.
        val finished = withTimeout(60.seconds) { jobRuns.subscribeJobRunStateChange(started.id).first { it.state.isFinished } }
        // On failure the message carries the run's logs.
        assertEquals(JobRunState.FinishedOk, finished.state, jobRuns.getLogs(started.id).joinToString("\n"))
        // once the run's container is gone, its stored state is the final one
        withTimeout(10.seconds) { while (jobRuns.jobExists(started.id)) delay(10) }
        assertEquals(JobRunState.FinishedOk, jobRuns.getJobRunDescriptor(started.id).state)
        return started.id
    }

    /** A connector to the test database, which flows then read and write as an outside database. */
    private suspend fun outsideDatabase(): Connection {
        // The same server and database the app itself uses, reached through a connector of its
        // own, with an empty password under trust authentication.
        val meta = ConnectorMeta("outside", ConnectorType.Postgres, "postgres", "", "127.0.0.1", 5432, mapOf("db" to listOf(app.database)))
        return Connection(app.get<ConnectorsRepositoryFS>().create(meta), ConnectorType.Postgres)
    }

    /**
     * Numeric columns come back as BigDecimal, and BigDecimal never equals a Double. They are
     * turned into doubles so they compare with the expected lists.
     */
    private fun List<List<Any?>>.numbers() = map { row -> row.map { if (it is BigDecimal) it.toDouble() else it } }

    @Test
    fun `a job run of the flow writes its destination table with the flow's rows`() = runBlocking<Unit> {
        val destination = DestinationNode(
            NodeId("destination"), inputNode = input("sort"),
            connection = Connection(ConnectorId.internalEmbeddedDb, ConnectorType.Postgres),
            destinationSchemaName = "public", destinationTableName = "city_totals",
        )
        val jobRunId = runJob(createFlow(destination))
        val table = app.get<JobRunTableManager>().getPhysicalTable(JobRunTableReference(jobRunId, NodeId("destination"))).table
        val written = app.rows("SELECT * FROM ${table.tablePath.quoted()}").numbers()
        // A table read without ORDER BY has no set row order, so both sides are compared in city
        // order.
        assertEquals(sorted.sortedBy { it[0] as String }, written.sortedBy { it[0] as String })
    }

    @Test
    fun `a job run writes a file destination, a workbook whose name holds brackets too`() = runBlocking<Unit> {
        val destination = DestinationNode(NodeId("destination"), inputNode = input("sort"), destinationFile = "totals [2024].xlsx", destinationFolder = "out")
        runJob(createFlow(destination))
        // The file lands under the folder bound as "outputPath", then in the node's destination
        // folder "out".
        WorkbookFactory.create(app.folder.resolve("output/out/totals [2024].xlsx").toFile()).use { workbook ->
            val sheet = workbook.getSheetAt(0)
            // The three city cells are read from rows 1 to 3, after the sheet's first row, and
            // must follow the sort: Nice, Paris, Lyon.
            assertEquals(sorted.map { it[0] }, (1..3).map { sheet.getRow(it).getCell(0).stringCellValue })
        }
    }

    @Test
    fun `a job run of a dataset's flow writes a table of an outside database, which its pages show`() = runBlocking<Unit> {
        val dataset = newDataset()
        // The run reads the typed image. The dataset's own columns are all text.
        val image = DriveDataImage(dataset.driveItemId, app.get<DataImageManager>().typeInferenceIfNeeded(dataset.fileDataImage))
        val destination = DestinationNode(
            NodeId("destination"), inputNode = input("sort"), connection = outsideDatabase(),
            destinationSchemaName = "public", destinationTableName = "outside_totals",
        )
        val jobRunId = runJob(createFlow(destination, image = image))

        assertEquals(sorted, app.rows("SELECT * FROM public.outside_totals").numbers())
        // One page of 10 rows holds all three totals.
        val page = requireNotNull(app.get<JobRunsProvider>().getTablePage(jobRunId, NodeId("destination"), 1, 10))
        assertEquals(sorted, page.tableData.rows("city", "sum", "sales").numbers())
    }

    @Test
    fun `a job run of a flow wholly in an outside database runs there, logs its SQL and keeps a chart's rows there`() = runBlocking<Unit> {
        // Only Lyon (amount 1) is filtered out, leaving Paris 3 × 2.5 = 7.5 and Nice 2 × 10.0 =
        // 20.0.
        app.execute("CREATE TABLE public.sales AS SELECT * FROM (VALUES ('Paris', 3, 2.5), ('Lyon', 1, 4.0), ('Nice', 2, 10.0)) AS s (city, amount, price)")
        val outside = outsideDatabase()
        val table = DatabaseDataImage(DataImageId(0), ConnectorMetaRequest(outside.connectorId, app.database, "public", "sales", "TABLE"))
        val flowId = app.get<FlowManager>().createFlow(CreateFlowDto("Outside", listOf(
            SourceNode(NodeId("source"), "Sales", connection = outside, dataImage = table),
            FilterNode(NodeId("filter"), inputNode = input("source"), filterExpression = "amount < 2"),
            AddExpressionFieldNode(NodeId("total"), inputNode = input("filter"), newFields = listOf(NewFieldDeclaration("total", "amount * price"))),
            DestinationNode(NodeId("destination"), inputNode = input("total"), connection = outside, destinationSchemaName = "public", destinationTableName = "outside_sales"),
            ChartNode(NodeId("chart"), inputNode = input("total"), xAxis = "city", yAxis = listOf("total")),
        )))
        val jobRunId = runJob(flowId)

        assertEquals(listOf(listOf("Paris", 7.5), listOf("Nice", 20.0)), app.rows("SELECT city, total FROM public.outside_sales ORDER BY total").numbers())
        // An INSERT into the quoted outside table shows the rows were written by SQL in that
        // database.
        assertTrue(app.get<JobRunsProvider>().getSqlLogs(jobRunId).any { it.startsWith("INSERT INTO \"public\".\"outside_sales\"") })
        val chart = requireNotNull(app.get<JobRunsProvider>().getTableBlock(jobRunId, NodeId("chart"), null, null))
        assertEquals(listOf(listOf("Paris", 7.5), listOf("Nice", 20.0)), chart.rows("city", "total").numbers())
    }

    @Test
    fun `a job run of a file source joined with a table of an outside database writes the joined rows there`() = runBlocking<Unit> {
        // The inner join on city keeps Paris (3 and 5) and Nice (2). Lyon has no country and Oslo
        // no sale.
        app.execute("CREATE TABLE public.cities AS SELECT * FROM (VALUES ('Paris', 'France'), ('Nice', 'France'), ('Oslo', 'Norway')) AS c (city, country)")
        val outside = outsideDatabase()
        val cities = DatabaseDataImage(DataImageId(0), ConnectorMetaRequest(outside.connectorId, app.database, "public", "cities", "TABLE"))
        val flowId = app.get<FlowManager>().createFlow(CreateFlowDto("Joined", listOf(
            SourceNode(NodeId("source"), "Sales", dataImage = inferredImage()),
            FilterNode(NodeId("filter"), inputNode = input("source"), filterExpression = "amount < 2"),
            SourceNode(NodeId("cities"), "Cities", connection = outside, dataImage = cities),
            JoinNode(NodeId("join"), mainTable = input("filter"), joiningTable = input("cities"), joining = JoiningTableDeclaration(JoinKind.INNER, listOf(JoinColumnsDeclaration("city", "city")))),
            DestinationNode(NodeId("destination"), inputNode = input("join"), connection = outside, destinationSchemaName = "public", destinationTableName = "joined"),
        )))
        runJob(flowId)

        // No numeric columns are read here, so no BigDecimal conversion is needed.
        assertEquals(listOf(listOf("Nice", 2L, "France"), listOf("Paris", 3L, "France"), listOf("Paris", 5L, "France")), app.rows("SELECT city, amount, country FROM public.joined ORDER BY city, amount"))
    }

    @Test
    fun `a job run keeps a chart's rows for the report blocks that read them`() = runBlocking<Unit> {
        val jobRunId = runJob(createFlow(ChartNode(NodeId("chart"), inputNode = input("sort"), xAxis = "city", yAxis = listOf("sum"))))

        val block = requireNotNull(app.get<JobRunsProvider>().getTableBlock(jobRunId, NodeId("chart"), null, null))
        assertEquals(sorted, block.rows("city", "sum", "sales").numbers())
    }

    @Test
    fun `a design run of a flow on a new dataset reads the types its import infers, and the file's new rows after a refresh`() = runBlocking<Unit> {
        val dataset = newDataset()
        assertTrue(dataset.fileDataImage.schema.fields.all { it.type == PrimitiveType.String })
        val flowId = createFlow(image = dataset)
        app.get<DesignRunManager>().getFlowVersion(flowId)
        val queries = app.get<DesignRunProvider>().getDesignRun(flowId).queries
        // the source's import infers the types and fills the node with them; the subscription recompiles the flow
        val subscriptions = app.get<DesignRunProvider>().getDesignRun(flowId).subscriptions
        suspend fun rows(node: String, vararg columns: String): List<List<Any?>> {
            // Each node is read only once it reports an OK state. Before that its rows may be
            // missing or stale.
            withTimeout(30.seconds) { subscriptions.subscribeNodesStateChange(NodeId(node)).first { it is OkNodeState } }
            return requireNotNull(queries.getEffectiveRows(NodeId(node))) { "No rows for $node" }.rows(*columns)
        }

        // The source keeps all five rows, Lyon's included; only the filter drops it.
        assertEquals(5, rows("source", "city").size)
        assertEquals(filtered, rows("filter", "city", "amount", "price"))
        assertEquals(filtered.zip(totals) { row, total -> row + total }, rows("total", "city", "amount", "price", "total"))
        // A group has no set row order, so rows are compared in city order.
        assertEquals(sorted.sortedBy { it[0] as String }, rows("group", "city", "sum", "sales").sortedBy { it[0] as String })
        assertEquals(sorted, rows("sort", "city", "sum", "sales"))

        suspend fun sourceFetched(other: Any? = null) = withTimeout(30.seconds) {
            // Only an OK state whose fetch differs from `other` ends the wait. With the default
            // null, any OK state with a fetch id does.
            subscriptions.subscribeNodesStateChange(NodeId("source")).first { it is OkNodeState && it.currentFetchId != other } as OkNodeState
        }
        // The fetch id is kept from before the refresh, so the wait below skips the OK state that
        // still describes the old file.
        val before = sourceFetched().currentFetchId
        csv.appendText("Nice,6,1.0,2024-03-02\n")
        app.get<DesignRunManager>().refreshDataSource(flowId, listOf(NodeId("source")))
        sourceFetched(before)
        // 5 rows plus the appended Nice row.
        assertEquals(6, rows("source", "city").size, "node")
        // The refresh also updates the stored dataset's row count, not only the node.
        assertEquals(6, app.get<DriveItemManager>()[dataset.driveItemId].dataImage.let { it as FileDataImage }.schema.rowsCount, "dataset")
    }

    @Test
    fun `a new dataset previews with the default sample, without settings of its own`() = runBlocking<Unit> {
        val drive = app.get<DriveItemManager>()
        val dataset = newDataset()
        val table = requireNotNull(drive.findDriveItemById(dataset.driveItemId, loadPreview = true))
        // The sample holds all five rows of the file.
        assertEquals(5, table.cellView?.rowsCount)
    }

    @Test
    fun `a node with no input reports that it is detached, and the node after it an error`() = runBlocking<Unit> {
        // No node has the id "nowhere", so "detached" has no input.
        val flowId = createFlow(
            FilterNode(NodeId("detached"), inputNode = input("nowhere"), filterExpression = "amount < 2"),
            SortNode(NodeId("after"), inputNode = input("detached"), sortBy = listOf(SortByDeclaration("amount", SortKind.ASC))),
        )
        val subscriptions = app.get<DesignRunProvider>().getDesignRun(flowId).subscriptions
        suspend fun errorOf(node: String) =
            withTimeout(30.seconds) { subscriptions.subscribeNodesStateChange(NodeId(node)).first { it is ErrorNodeState } as ErrorNodeState }

        assertEquals(ErrorNodeStateKind.UnlinkedNode, errorOf("detached").errorKind)
        val after = errorOf("after")
        assertEquals(ErrorNodeStateKind.Error, after.errorKind)
        // The error of the node after names the detached node it depends on.
        assertTrue("detached" in after.originalError, after.originalError)
    }

    @Test
    fun `a CSV file imported gives its columns, their guessed types and its rows`() = runBlocking<Unit> {
        val images = app.get<DataImageManager>()
        val image = images.typeInferenceIfNeeded(images.createDataImage(csv.toString()))
        assertEquals(
            listOf("city" to PrimitiveType.String, "amount" to PrimitiveType.Integer, "price" to PrimitiveType.Float, "sold" to PrimitiveType.Date),
            image.schema.fields.map { it.name to it.type },
        )
        assertEquals(5, image.schema.rowsCount)

        // The table is looked up with embeddedDB = false, as the app is bound to a non-embedded
        // connector.
        app.get<DataImporter>().import(image, FlowSettingsImpl(), nodeIsDraft = false, isDesignTime = false)
        val table = images.getFileContentTable(embeddedDB = false, image.id)
        // Rows come in row-id order, which is the file's order.
        val rows = app.rows(table)
        assertEquals(
            listOf(
                listOf("Paris", 3L, 2.5, Date.valueOf("2024-01-05")),
                listOf("Lyon", 1L, 4.0, Date.valueOf("2024-01-06")),
                listOf("Paris", 5L, 1.5, Date.valueOf("2024-02-01")),
                listOf("Nice", 2L, 10.0, Date.valueOf("2024-02-03")),
                listOf("Lyon", 4L, 3.0, Date.valueOf("2024-03-01")),
            ),
            rows.map { row -> row.map { if (it is BigDecimal) it.toDouble() else it } },
        )
    }
}
