/*
 * Builds a deferred message marking the start of a span, from the type, the span's operation and
 * the name.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import io.sentry.ISpan

class DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure2(
    private val type: String,
    private val span: ISpan,
    private val name: String,
) : () -> Any? {
    override fun invoke() =
        "Start $type ${span.operation} | $name"
}
