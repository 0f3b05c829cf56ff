/*
 * Adapts a stored receiver into a suspending two-argument function that passes a node reference
 * and a nullable string to setFetching.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.types.identifiers.DeclaredNodeReference

// Function reference to NodeStatesSubscriptionManager.setFetching
internal class DraftNodeProcessorNodeProcessingClosure2x2(
  private val receiver: Any?,
) : suspend (DeclaredNodeReference, String?) -> Unit {

  /**
   * The cast is checked only when this is invoked, so a null receiver or one of another type fails
   * here rather than at construction.
   */
  override suspend fun invoke(
    l: DeclaredNodeReference,
    r: String?,
  ): Unit = (receiver as NodeStatesSubscriptionManager).setFetching(
    l, r
  )
}
