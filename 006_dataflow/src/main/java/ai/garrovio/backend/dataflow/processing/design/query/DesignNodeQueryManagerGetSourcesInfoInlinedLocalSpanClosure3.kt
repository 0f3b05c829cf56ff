/*
 * Builds a deferred message marking the end of a span, from the type, the span's operation and the
 * name.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import io.sentry.ISpan

class DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure3(
    private val type: String,
    private val span: ISpan,
    private val name: String,
) : () -> Any? {
    override fun invoke() =
        "End $type ${span.operation} | $name"
}
