/*
 * Builds, only when invoked, the message text that marks the end of a traced span.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import io.sentry.ISpan

class DesignRunSubscriptionManagerSubscribeNodeStateChangeWithDataLambdaInlinedLocalSpanClosure0x4(
    private val type: String,
    private val span: ISpan,
    private val name: String,
): () -> Any {
    override fun invoke(): Any {
        // The span's operation is read at call time, not when the closure is created.
        return "End ${type} ${span.operation} | $name"
    }
}
