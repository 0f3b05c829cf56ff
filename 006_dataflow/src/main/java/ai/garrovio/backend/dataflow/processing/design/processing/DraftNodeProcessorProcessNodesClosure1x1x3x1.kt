/*
 * Provides a property reference to NodeId's id whose get reads that property from the receiver
 * passed in.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.types.identifiers.NodeId
import kotlin.jvm.internal.PropertyReference1Impl

internal object DraftNodeProcessorProcessNodesClosure1x1x3x1 : PropertyReference1Impl(
  NodeId::class.java,
  "id",
  "getId()Ljava/lang/String;",
  0
) {
  /**
   * Casts the receiver first, so any value that is not a NodeId fails here.
   */
  override fun get(receiver: Any?): Any? {
    return (receiver as NodeId).id
  }
}
