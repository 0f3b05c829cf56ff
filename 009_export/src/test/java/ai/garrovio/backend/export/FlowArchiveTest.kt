/*
 * Round-trips one three-node flow (source, filter, destination) through the serializer's archive
 * writer and reader, then through the importer into the file repositories of ExportTestApp. The
 * fixtures are built once per test instance, and the same field declarations feed the source's
 * file schema, the sample table and the source node, so names can be compared across them. The
 * test first checks what readFromArchive gives back, including the sample as a CSV file. It then
 * checks how the importer rewrites the source's data image and the destination's folder, while
 * leaving the filter node as it was.
 */
package ai.garrovio.backend.export

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.CommonSettings
import ai.garrovio.types.graph.settings.flow.DateTimeSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A flow exported to a `.tabula` archive, as `FlowExporter` makes it, read back and imported as a new flow. */
class FlowArchiveTest {
    /**
     * A new app, and so a new temporary folder, for each test instance; tearDown closes its
     * lifetime.
     */
    private val app = ExportTestApp()

    @AfterTest
    fun tearDown() = app.close()

    /**
     * The order matters: the sample's columns, the CSV header and the imported schema all follow
     * it, city first, then amount.
     */
    private val fields = listOf(FieldDeclaration("city", PrimitiveType.String), FieldDeclaration("amount", PrimitiveType.Integer))

    // the source's file as the export points it at its sample, in the archive's CSV format
    private val sales = FileDataImage(
        DataImageId(7),
        LocalFileLinkInfo(FileLinkId(3), "../samples/sales.csv", RefreshKey("k"), 100, "sales.csv"),
        FileContentInfo(csvFileFormat, FileSchema(fields, rowsCount = 2, columnsCount = 2, typesInferred = true), "2024-01-01", "2024-01-01"),
    )

    /**
     * Physical column names come from the index ("c0", "c1") and logical names from the fields;
     * the two rows have indexes 0 and 1, and the integer values are given as strings.
     */
    private val sample = TableDataBuilder(null, null, null, fields.mapIndexed { i, it -> FieldInfo("c$i", it.name, it.type) }).apply {
        appendRow(0, false, listOf("Paris", "3"))
        appendRow(1, false, listOf("Rome", "5"))
    }.build()

    /**
     * The assertions use graph[0], graph[1] and graph[2] in this order, and find imported nodes by
     * the id strings "source", "filter" and "destination".
     */
    private val graph = listOf(
        SourceNode(NodeId("source"), "Sales", dataImage = sales, importedFields = fields),
        FilterNode(NodeId("filter"), inputNode = NodeAlias(NodeId("source")), filterExpression = "amount > 3"),
        DestinationNode(NodeId("destination"), inputNode = NodeAlias(NodeId("filter")), destinationFile = "big_sales.csv"),
    )

    private val settings = exactFlowSettings {
        commonSettings = CommonSettings(flowName = "Sales", systemSchema = "sales_system")
        dateTimeSettings = DateTimeSettings(timeZone = "Europe/Paris")
    }

    /**
     * The flow in the form an export gives it: one connector that pairs the file image with its
     * sample, no graph memory and no report.
     */
    private val exported = ExportedFlow(
        FlowDescriptor(FlowId(1), "Sales", "Sales over 3", "2024-01-01", "2024-01-01", false, false, null),
        settings,
        listOf(ConnectorInfo(sales, sampleData = sample)),
        graph,
        graphMemory = null,
        report = null,
    )

    @Test
    fun `a flow exported to an archive and imported again keeps its graph and settings`() = runBlocking<Unit> {
        // The archive is a byte array held in memory, so it can be read twice below, once by the
        // serializer and once by the importer.
        val archive = app.projectSerializer.writeToArchive(ProjectData(listOf(exported), emptyList()))

        val read = app.projectSerializer.readFromArchive("Sales", app.exportPath, ByteArrayInputStream(archive))
        val flow = read.flows.single()
        assertEquals(graph, flow.graph)
        assertEquals(settings, flow.params)
        assertEquals(exported.nodes, flow.nodes)
        assertEquals("Sales over 3", flow.description)
        val sampleFile = File(read.connectors.single().sampleDataFile)
        // The sample is written header first, ';'-separated, one line per row with a trailing
        // newline: "city;amount", "Paris;3", "Rome;5".
        assertEquals("city;amount\nParis;3\nRome;5\n", sampleFile.readText())

        // The flow takes its name from the archive's file name without ".tabula" ("Big sales"),
        // not from the descriptor's "Sales".
        val result = app.flowImporter.importFlowsFromArchive("Big sales.tabula", ByteArrayInputStream(archive)).single()
        assertFalse(result.skipJobRun, "a flow with a destination gets a job run")
        val imported = app.flows.getLastVersion(result.flowId, false)
        assertEquals("Big sales", imported.name)
        assertEquals(settings, imported.flowSettings)
        val nodes = imported.graph.allNodes.associateBy { it.id.id }
        assertEquals(graph[1], nodes["filter"])
        // the source reads the sample file that came with the archive
        val source = nodes.getValue("source") as SourceNode
        // The expected node gets the imported dataImage copied in, so every other field of the
        // source must come through unchanged.
        assertEquals((graph[0] as SourceNode).copy(dataImage = source.dataImage), source)
        val image = source.dataImage as FileDataImage
        assertEquals(fields.map { it.name }, image.schema.fields.map { it.name })
        // The file link no longer points at "../samples/sales.csv" but into exportPath; the link's
        // text is the failure message.
        assertTrue((image.fileLink as LocalFileLinkInfo).filePath.startsWith(app.exportPath.toString()), image.fileLink.toString())
        // the destination writes to this installation's output folder
        assertEquals((graph[2] as DestinationNode).copy(destinationFolder = app.outputPath.toString()), nodes["destination"])
    }
}
