package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.nodes.ChangeTypeNode
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to DraftNodeProcessor.fetchRowId
internal class DraftNodeProcessorProcessNodeClosure7(
  @Suppress("UNUSED") receiver: Any?,
) : FunctionReferenceImpl(
  5,
  receiver,
  DraftNodeProcessor::class.java,
  "fetchRowId",
  "fetchRowId(Lai/garrovio/graph/declared/CompiledGraph;Lai/garrovio/core/graph/node/compiled/CompiledNodeReferenceBase;Lai/garrovio/graph/nodes/ChangeTypeNode;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  0,
), suspend (CompiledGraph, CompiledNodeReferenceBase, ChangeTypeNode, String) -> Int {

  override suspend fun invoke(
    l: CompiledGraph,
    r: CompiledNodeReferenceBase,
    m: ChangeTypeNode,
    rr: String,
  ): Int = (receiver as DraftNodeProcessor).fetchRowId(
    l, r, m, rr
  )
}
