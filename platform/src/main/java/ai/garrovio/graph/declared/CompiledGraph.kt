package ai.garrovio.graph.declared

import ai.garrovio.core.graph.algorithms.BranchedDirectedGraph
import ai.garrovio.core.graph.algorithms.IBranchedDirectedGraph
import ai.garrovio.core.graph.node.PropertyPath
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.core.highlighter.Highlighters
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.graph.declarations.GraphTracking
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.NodeId

/**
 * A flow graph compiled: its nodes in the order they can be computed ([orderedNodes], inputs first),
 * the problems found ([highlighters]), the [flowSettings] it was compiled with and the [epoch] of the
 * graph it was compiled from. [resolveContexts] tells what each expression setting resolved against.
 */
class CompiledGraph(
    val orderedNodes: List<CompiledNode>,
    val highlighters: Highlighters,
    val flowSettings: FlowSettings,
    val epoch: Int,
    private val resolveContexts: Map<PropertyPath, ResolveContext> = emptyMap(),
) {
    private val byId: Map<NodeId, CompiledNode> = orderedNodes.associateBy { it.id }

    val allNodes: List<CompiledNode> get() = orderedNodes

    fun containsNodeById(id: NodeId): Boolean = id in byId

    fun nodeByIdOrNull(id: NodeId): CompiledNode? = byId[id]

    fun nodeById(id: NodeId): CompiledNode = byId[id] ?: throw NoSuchElementException("Node ${id.id} is not in the compiled graph")

    operator fun get(id: NodeId): CompiledNode = nodeById(id)

    /** The compiled nodes of [dependsOn], in order; those not in the graph are left out. */
    fun getDependsOnDeclared(dependsOn: List<CompiledNodeReferenceBase>): List<CompiledNode> =
        dependsOn.mapNotNull { byId[it.referenceId] }

    inline fun <reified T> nodesByTypeCollection(): List<T> = orderedNodes.filterIsInstance<T>()

    /** The orders the rows of the node [nodeId] are in. */
    fun nodeDataSortsById(nodeId: NodeId): List<CompiledSortBy> = byId[nodeId]?.getSorts()?.map { it.declaration }.orEmpty()

    /** What the setting [path] of a node resolved its expressions against, when it has expressions. */
    fun getResolveContext(path: PropertyPath): ResolveContext? = resolveContexts[path]

    val hasNoDestinationNodes: Boolean get() = orderedNodes.none { it is DeclaredDestinationNode }

    /** The graph whose edges go from each node to the nodes it reads. */
    fun asDirectedGraph(): IBranchedDirectedGraph<CompiledNode> =
        BranchedDirectedGraph(orderedNodes, { node -> getDependsOnDeclared(node.dependsOn) }, { it.id })

    fun compileGraphTracking(): GraphTracking =
        GraphTracking(byId, orderedNodes.associate { node -> node.id to node.dependsOn.map { it.referenceId } })

    /**
     * The database a job run of the graph runs in, when the tables the graph reads and writes are those of one
     * outside database: the run then stays in that database, where the files it reads are imported. Null when a
     * run must go through this server.
     */
    val externalConnection: Connection?
        get() {
            val connections = orderedNodes.mapNotNull {
                when (it) {
                    is DeclaredDatabaseSourceNode -> it.externalTable.connection
                    is DeclaredDatabaseDestinationNode -> it.dataSource.connection
                    else -> null
                }
            }.toSet()
            return connections.singleOrNull()?.takeIf { it.isDatabase && !ConnectorType.isEmbedded(it.connectorId) }
        }

    /**
     * Where a job run that stays in the outside database of [externalConnection] keeps its tables: that
     * database's system schema (the table name is left empty). Null when the run goes through this server.
     */
    val executionLocation: DatabaseDataSource?
        get() = externalConnection?.let { DatabaseDataSource(it, schemaName = flowSettings.systemSchema, tableName = "") }
}
