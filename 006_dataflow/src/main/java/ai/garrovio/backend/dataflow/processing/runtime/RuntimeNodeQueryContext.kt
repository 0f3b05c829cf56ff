package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.sequences.Sequence

/**
 * Runtime node query context in which it was executed.
 */
class RuntimeNodeQueryContext(
    val graph: CompiledGraph,
    val node: CompiledNode,
    val nodeTable: Table,
    val connector: Connector,
    val expressionCompiler: ExpressionCompiler,
    val db: Database,
    val dependsOn: Sequence<CompiledNode>,
    val flowSettings: FlowSettings
)
