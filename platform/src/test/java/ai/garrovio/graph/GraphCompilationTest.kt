/*
 * Compiles a linear six-node flow with GraphManager: a CSV file source, filter, expression field,
 * group-by, sort marked as a draft, and a file destination. flow() lets tests swap the filter or
 * new-field expression. The tests check the columns and types of each node, where errors are
 * reported, which hash ids change, how transactions are condensed into change sets and committed,
 * and a JSON round trip of the declaration.
 */
package ai.garrovio.graph

import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.graph.nodes.AddExpressionFieldNode
import ai.garrovio.graph.nodes.AggregationDeclaration
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.GroupByNode
import ai.garrovio.graph.nodes.NewFieldDeclaration
import ai.garrovio.graph.nodes.SortByDeclaration
import ai.garrovio.graph.nodes.SortNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FileLinkId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class GraphCompilationTest {
    private val manager = GraphManager()

    /**
     * The schema's three columns become the source node's fields.
     */
    private val file = FileDataImage(
        DataImageId(1),
        LocalFileLinkInfo(FileLinkId(1), "/data/sales.csv", RefreshKey("k"), 100, "sales.csv"),
        FileContentInfo(
            CsvFileFormat(),
            FileSchema(
                listOf(
                    FieldDeclaration("city", PrimitiveType.String),
                    FieldDeclaration("amount", PrimitiveType.Integer),
                    FieldDeclaration("price", PrimitiveType.Float),
                ),
                rowsCount = 10, columnsCount = 3, typesInferred = true,
            ),
            "2024-01-01", "2024-01-01",
        ),
    )

    private fun input(id: String) = NodeAlias(NodeId(id))

    /**
     * The sort node is marked as a draft, yet later nodes still compile through it.
     */
    private fun flow(filter: String = "amount > 1", newField: String = "amount * price") = GraphDeclaration.of(
        listOf(
            SourceNode(NodeId("source"), "Sales", dataImage = file),
            FilterNode(NodeId("filter"), inputNode = input("source"), filterExpression = filter),
            AddExpressionFieldNode(NodeId("total"), inputNode = input("filter"), newFields = listOf(NewFieldDeclaration("total", newField))),
            GroupByNode(
                NodeId("group"), inputNode = input("total"), groupBy = listOf("city"),
                aggregations = listOf(AggregationDeclaration("sum", "Sum(total)"), AggregationDeclaration("rows", "Count()")),
            ),
            SortNode(NodeId("sort"), inputNode = input("group"), sortBy = listOf(SortByDeclaration("sum", SortKind.DESC))),
            DestinationNode(NodeId("destination"), inputNode = input("sort"), destinationFile = "result.csv"),
        ),
        draftNodes = mapOf(NodeId("sort") to DraftNode()),
    )

    /**
     * The trailing lambda fails the test if the compiler ever calls it.
     */
    private fun compile(graph: GraphDeclaration): CompiledGraph =
        manager.compile(FlowSettingsImpl(), null, null, graph) { error("no subflows") }

    private fun CompiledGraph.fields(id: String): List<Pair<String, FieldType>> =
        nodeById(NodeId(id)).providedFields.map { it.name to it.type }

    @Test
    fun `a small flow gives each node its columns and types`() {
        val graph = compile(flow())
        assertEquals(emptyList(), graph.highlighters.errorMessages)
        val sales = listOf("city" to PrimitiveType.String, "amount" to PrimitiveType.Integer, "price" to PrimitiveType.Float)
        assertEquals(sales, graph.fields("source"))
        assertEquals(sales, graph.fields("filter"))
        // The new field comes before the input columns. Multiplying Integer by Float gives Float.
        assertEquals(listOf("total" to PrimitiveType.Float) + sales, graph.fields("total"))
        // The group key comes first, followed by the aggregations in declared order. Sum over
        // Float stays Float, and Count is Integer.
        val grouped = listOf("city" to PrimitiveType.String, "sum" to PrimitiveType.Float, "rows" to PrimitiveType.Integer)
        assertEquals(grouped, graph.fields("group"))
        assertEquals(grouped, graph.fields("sort"))
        assertEquals(grouped, graph.fields("destination"))
        // The destination takes its sort from the upstream sort node, even though that node is a
        // draft.
        assertEquals(listOf("sum"), graph.nodeDataSortsById(NodeId("destination")).map { it.targetColumn.name })
        // The nodes are ordered by their input chain.
        assertEquals(graph.orderedNodes.map { it.id.id }, listOf("source", "filter", "total", "group", "sort", "destination"))
        assertIs<DeclaredLocalFileDestinationNode>(graph.nodeById(NodeId("destination")))
    }

    @Test
    fun `an invalid expression is reported on its node only`() {
        // The unknown column is reported only on the node that names it. The group node downstream
        // is not flagged.
        val graph = compile(flow(newField = "amount * missing"))
        val errors = graph.highlighters.allNodeHighlighters
        assertEquals(setOf(NodeId("total")), errors.keys)
        assertTrue(errors.getValue(NodeId("total")).single().message.contains("missing"))
        assertTrue(graph.nodeById(NodeId("total")).hasErrors)
        assertFalse(graph.nodeById(NodeId("group")).hasErrors)

        // "city" is a String column, not a condition, so the filter is marked as having errors.
        val filter = compile(flow(filter = "city")).nodeById(NodeId("filter"))
        assertIs<DeclaredFilterNode>(filter)
        assertTrue(filter.hasErrors, "a filter that is not a condition is an error")
    }

    @Test
    fun `a node's hash changes with its settings and those of its inputs only`() {
        val first = compile(flow())
        val second = compile(flow(newField = "amount + price"))
        // Only total's expression differs, so the filter upstream keeps its hash while total and
        // every node after it get a new one.
        assertEquals(first.nodeById(NodeId("filter")).hashId, second.nodeById(NodeId("filter")).hashId)
        listOf("total", "group", "sort", "destination").forEach {
            assertTrue(first.nodeById(NodeId(it)).hashId != second.nodeById(NodeId(it)).hashId, it)
        }
    }

    @Test
    fun `a transaction gives the change set that commits its changes`() {
        val graph = flow()
        // Both edits to the filter become one Modified change that holds the last expression. The
        // kinds appear in the order of their first call.
        val changeSet = manager.transactionWithChangeSet(graph) {
            modifyNode(NodeId("filter")) { (it as FilterNode).copy(filterExpression = "amount > 5") }
            modifyNode(NodeId("filter")) { (it as FilterNode).copy(filterExpression = "amount > 7") }
            removeNode(NodeId("destination"))
            applyNode(NodeId("sort"))
            addNode(SortNode(NodeId("sort2"), inputNode = input("sort")), draft = true)
        }
        assertEquals(
            listOf(NodeChange.Modified::class, NodeChange.Removed::class, NodeChange.Applied::class, NodeChange.Added::class),
            changeSet.changes.map { it::class },
        )
        assertEquals("amount > 7", (changeSet.modified().single().node as FilterNode).filterExpression)

        // The epoch rises by the given increment. The destination is removed and sort2 is
        // appended. Applying sort leaves sort2 as the only draft.
        val committed = manager.commitChangeSet(graph, changeSet, epochIncrement = 2)
        assertEquals(graph.epoch + 2, committed.epoch)
        assertEquals(listOf("source", "filter", "total", "group", "sort", "sort2"), committed.allNodes.map { it.id.id })
        assertEquals(setOf(NodeId("sort2")), committed.draftNodesSet)
        assertEquals("amount > 7", (committed.nodeById(NodeId("filter")) as FilterNode).filterExpression)
        // Applying a node that is not a draft produces an empty change set.
        assertTrue(manager.transactionWithChangeSet(committed) { applyNode(NodeId("filter")) }.isEmpty())
    }

    @Test
    fun `a declaration survives a serialization round trip`() {
        // The epoch is set to a non-default value so that the equality check covers it too. Node
        // types are written as a "type" discriminator.
        val graph = flow().copy(epoch = 4)
        val json = Json.encodeToString(GraphDeclaration.serializer(), graph)
        assertTrue(json.contains("\"type\":\"Filter\""), json)
        assertEquals(graph, Json.decodeFromString(GraphDeclaration.serializer(), json))
    }
}
