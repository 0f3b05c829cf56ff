/*
 * Supplies a message about a compiled node's processing time, built only when the function is
 * invoked.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.core.graph.node.compiled.CompiledNode
import kotlin.time.Duration

class DraftNodeProcessorClosure2(
  private val duration: Duration,
  private val node: CompiledNode
) : () -> Any {
  override fun invoke(): Any {
    // Relies on the toString forms of the node and the duration.
    return "Node $node is processed: time $duration"
  }
}
