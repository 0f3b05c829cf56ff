/*
 * Supplies an end message listing a type, the Sentry span's operation and a name, built only when
 * invoked.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import io.sentry.ISpan

class DraftNodeProcessorProcessNodesInvokeSuspendInlinedTransactionClosure1x3(
  private val type: String,
  private val span: ISpan,
  private val name: String,
) : () -> Any {
  override fun invoke(): Any {
    // The span's operation is read at invoke time.
    return "End $type ${span.operation} | $name"
  }
}
