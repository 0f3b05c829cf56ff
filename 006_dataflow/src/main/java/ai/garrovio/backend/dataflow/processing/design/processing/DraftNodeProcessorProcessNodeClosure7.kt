/*
 * Wraps a stored receiver as a suspending four-argument function that passes a graph, a node
 * reference, a change-type node and a string to fetchRowId.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.nodes.ChangeTypeNode

// Function reference to DraftNodeProcessor.fetchRowId
internal class DraftNodeProcessorProcessNodeClosure7(
  private val receiver: Any?,
) : suspend (CompiledGraph, CompiledNodeReferenceBase, ChangeTypeNode, String) -> Int? {

  /**
   * The nullable Int from fetchRowId is returned unchanged, so a null result reaches the caller as
   * null; the receiver cast fails only at call time.
   */
  override suspend fun invoke(
    l: CompiledGraph,
    r: CompiledNodeReferenceBase,
    m: ChangeTypeNode,
    rr: String,
  ): Int? = (receiver as DraftNodeProcessor).fetchRowId(
    l, r, m, rr
  )
}
