package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to NodeStatesSubscriptionManager.setFetching
internal class DraftNodeProcessorNodeProcessingClosure2x2(
  @Suppress("UNUSED") receiver: Any?,
) : FunctionReferenceImpl(
  3,
  receiver,
  NodeStatesSubscriptionManager::class.java,
  "setFetching",
  "setFetching(Lai/garrovio/types/identifiers/DeclaredNodeReference;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  0,
), suspend (DeclaredNodeReference, String?) -> Unit {

  override suspend fun invoke(
    l: DeclaredNodeReference,
    r: String?,
  ): Unit = (receiver as NodeStatesSubscriptionManager).setFetching(
    l, r
  )
}
