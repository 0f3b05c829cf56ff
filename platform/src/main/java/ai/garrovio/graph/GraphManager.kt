package ai.garrovio.graph

import ai.garrovio.core.api.database.DatabaseMetaFetcher
import ai.garrovio.core.graph.algorithms.topologicalSortReversed
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeSerializer
import ai.garrovio.core.graph.node.PropertyPath
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.highlighter.Highlighter
import ai.garrovio.core.highlighter.HighlighterKind
import ai.garrovio.core.highlighter.Highlighters
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.parser.domain.columns.ExpressionWithColumnsResolveContext
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.expressions.settings.definedParameters
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.SubflowNode
import ai.garrovio.graph.nodes.base.ContainerNode
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/** Gives the compiled graph of a flow (compiling it when needed). */
fun interface GraphCompiler {
    fun compile(): CompiledGraph
}

/** What the compilation of one graph collects: the problems of its nodes and what each expression setting resolved against. */
internal class CompilationScope(
    private val functionTable: FunctionTable,
    private val flowSettings: FlowSettings,
    private val databaseMetaFetcher: DatabaseMetaFetcher?,
    val enrichmentCompiler: EnrichmentCompiler?,
    private val subflowCompiler: (SubflowNode) -> CompiledGraph?,
) {
    val highlighters = mutableListOf<Highlighter>()
    val resolveContexts = LinkedHashMap<PropertyPath, ResolveContext>()

    fun error(nodeId: NodeId, property: String?, message: String) {
        highlighters += Highlighter(nodeId, property, message, HighlighterKind.Error)
    }

    fun hasErrors(nodeId: NodeId): Boolean = highlighters.any { it.nodeId == nodeId && it.kind == HighlighterKind.Error }

    /** The context the setting [property] of [node] resolves its expressions against: the columns [columns] and the flow's parameters. */
    fun context(node: Node, property: String, columns: List<ai.garrovio.types.graph.field.CompiledField>): ResolveContext {
        val path = node.propertyPath(property)
        val known = resolveContexts[path]
        if (known != null && known.columns == columns) return known
        return ResolveContext(columns, functionTable, flowParameters = flowSettings.definedParameters().value)
            .also { resolveContexts[path] = it }
    }

    /** The context the prompt setting [property] of [node] resolves its `{column}`s against: the columns [columns]. */
    fun promptContext(node: Node, property: String, columns: List<ai.garrovio.types.graph.field.CompiledField>): ExpressionWithColumnsResolveContext =
        ExpressionWithColumnsResolveContext(columns, functionTable).also { resolveContexts[node.propertyPath(property)] = it }

    /** The columns of the database table [request] names, their types as declared or as their values show. */
    fun databaseColumns(node: SourceNode, request: ConnectorMetaRequest): List<FieldDeclaration> {
        val fetcher = databaseMetaFetcher ?: return node.importedFields
        return try {
            val unit = fetcher.databaseMetaByConnector(request).firstNotNullOfOrNull { it.meta }
            if (unit == null) {
                error(node.id, "dataImage", "Table ${request.unitName} is not found")
                return node.importedFields
            }
            val guessed = if (unit.columns.any { FieldTypeUtils.guessPrimitiveType(it.dataType) == null }) {
                fetcher.columnMetaByConnectors(request, flowSettings.sample())?.columns.orEmpty()
            } else emptyMap()
            unit.columns.map { FieldDeclaration(it.name, databaseFieldType(it.dataType, guessed[it.name])) }
        } catch (e: Exception) {
            logger.warn(e) { "Cannot read the columns of ${request.unitName}" }
            error(node.id, "dataImage", "Cannot read the table ${request.unitName}: ${e.message}")
            node.importedFields
        }
    }

    fun compileSubflow(node: SubflowNode): CompiledGraph? = subflowCompiler(node)

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}

/**
 * Compiles flow graphs and commits changes to them. Compilation checks each node's settings against its
 * inputs, types its expressions with the expression language ([functionTable]), derives its columns and
 * reports problems on the node (as highlighters of the compiled graph); a node with errors still
 * compiles, so the nodes after it can be shown.
 */
class GraphManager(private val functionTable: FunctionTable = FunctionTable()) {
    private val hashJson = Json { encodeDefaults = true }

    /** Runs [builder] on a transaction over [graph] and gives the changes it made. */
    fun transactionWithChangeSet(graph: GraphDeclaration, builder: GraphTransaction.() -> Unit): TransactionChangeSet =
        GraphTransaction(graph).apply(builder).changeSet()

    /** [graph] with [changeSet] made, its epoch grown by [epochIncrement] (the server's own changes take 2 to come after the user's). */
    fun commitChangeSet(graph: GraphDeclaration, changeSet: TransactionChangeSet, epochIncrement: Int = 1): GraphDeclaration =
        changeSet.applyTo(graph, epochIncrement)

    /**
     * Compiles [graph]; subflows are read through [getFlowDeclaration] (none can be read when it is not
     * given), enrichment providers and keys through [enrichmentCompiler].
     */
    fun compile(
        flowSettings: FlowSettings,
        databaseMetaFetcher: DatabaseMetaFetcher?,
        enrichmentCompiler: EnrichmentCompiler?,
        graph: GraphDeclaration,
        getFlowDeclaration: (FlowId) -> GraphDeclaration = { throw IllegalStateException("Flow ${it.id} cannot be read here") },
    ): CompiledGraph = compileGraph(graph, flowSettings, databaseMetaFetcher, enrichmentCompiler, getFlowDeclaration, emptySet())

    /**
     * Compiles [graph] after filling what compilation finds missing in its nodes (the columns of a source
     * read for the first time); gives the compiled graph and the changes to commit.
     */
    fun compileAndUpdate(
        graph: GraphDeclaration,
        flowSettings: FlowSettings,
        databaseMetaFetcher: DatabaseMetaFetcher?,
        enrichmentCompiler: EnrichmentCompiler?,
        getFlowDeclaration: (FlowId) -> GraphDeclaration,
    ): Pair<CompiledGraph, TransactionChangeSet> {
        val first = compileGraph(graph, flowSettings, databaseMetaFetcher, enrichmentCompiler, getFlowDeclaration, emptySet())
        val changeSet = transactionWithChangeSet(graph) {
            first.orderedNodes.forEach { compiled ->
                val node = compiled.declaration
                if (node is SourceNode && node.importedFields.isEmpty() && compiled.providedFields.isNotEmpty()) {
                    updateNode(node.copy(importedFields = compiled.providedFields.map { FieldDeclaration(it.name, it.type) }))
                }
            }
        }
        if (changeSet.isEmpty()) return first to changeSet
        val updated = compileGraph(commitChangeSet(graph, changeSet, 0), flowSettings, databaseMetaFetcher, enrichmentCompiler, getFlowDeclaration, emptySet())
        return updated to changeSet
    }

    private fun compileGraph(
        graph: GraphDeclaration,
        flowSettings: FlowSettings,
        databaseMetaFetcher: DatabaseMetaFetcher?,
        enrichmentCompiler: EnrichmentCompiler?,
        getFlowDeclaration: (FlowId) -> GraphDeclaration,
        callers: Set<FlowId>,
    ): CompiledGraph {
        val scope = CompilationScope(functionTable, flowSettings, databaseMetaFetcher, enrichmentCompiler) { subflow ->
            when {
                subflow.subflowId in callers -> null
                else -> runCatching { getFlowDeclaration(subflow.subflowId) }
                    .onFailure { logger.warn(it) { "Cannot read subflow ${subflow.subflowId.id}" } }
                    .getOrNull()
                    ?.let { compileGraph(it, flowSettings, databaseMetaFetcher, enrichmentCompiler, getFlowDeclaration, callers + subflow.subflowId) }
            }
        }
        val compiled = LinkedHashMap<NodeId, CompiledNode>()
        val settingsHash = settingsHash(flowSettings)
        graph.asDirectedGraph().topologicalSortReversed()
            .filterNot { it is ContainerNode }
            .forEach { node ->
                val inputs = node.inputNodeIds().map { compiled[it] }
                val hashId = hash(node, inputs, graph.isDraft(node.id), settingsHash)
                compiled[node.id] = NodeCompiler(node, inputs, scope, hashId).compile()
            }
        return CompiledGraph(
            compiled.values.toList(), Highlighters(scope.highlighters.toList()), flowSettings, graph.epoch, scope.resolveContexts,
        )
    }

    private fun settingsHash(flowSettings: FlowSettings): String =
        listOf(flowSettings.sample(), flowSettings.dateTime().timeZone, flowSettings.definedParameters(), flowSettings.systemSchema)
            .joinToString("|")

    /** The hash of a node: its settings but its name, its inputs' hashes, whether it is a draft, and the flow settings it runs with. */
    private fun hash(node: Node, inputs: List<CompiledNode?>, draft: Boolean, settingsHash: String): HashId {
        val settings = hashJson.encodeToString(NodeSerializer, node.withIdAndName(node.id, ""))
        val inputHashes = hashJson.encodeToString(ListSerializer(String.serializer()), inputs.map { it?.hashId?.hash.orEmpty() })
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$settings|$inputHashes|$draft|$settingsHash".toByteArray())
        return HashId(digest.joinToString("") { "%02x".format(it) })
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
