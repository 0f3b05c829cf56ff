package ai.garrovio.graph.declared.nodes

import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.types.DatabaseDataSource

/** A compiled node whose input is kept in a table of its own. */
interface DeclaredMaterializedNode : CompiledNode {
    val inDataSource: DatabaseDataSource
}
