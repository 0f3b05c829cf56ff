/*
 * Supplies a message naming a processed node, its processor's flow id and the elapsed time, built
 * only on invoke.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.core.graph.node.compiled.CompiledNode
import kotlin.time.Duration

class DraftNodeProcessorClosure3(
  private val duration: Duration,
  private val node: CompiledNode,
  private val processor: DraftNodeProcessor
) : () -> Any {
  override fun invoke(): Any {
    // The flow id is read from the processor each time this runs, not captured when the object is
    // built.
    return "Processed $node, ${processor.flowId.display()}: time $duration"
  }
}
