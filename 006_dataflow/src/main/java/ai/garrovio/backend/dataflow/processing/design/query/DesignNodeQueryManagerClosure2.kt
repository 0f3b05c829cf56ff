/*
 * Builds a deferred log message reporting how long a query on the given compiled node took.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.core.graph.node.compiled.CompiledNode
import kotlin.time.Duration

class DesignNodeQueryManagerClosure2(
    private val duration: Duration,
    private val node: CompiledNode,
) : () -> Any? {
    override fun invoke() =
        "Execute node query: $node took $duration"
}
