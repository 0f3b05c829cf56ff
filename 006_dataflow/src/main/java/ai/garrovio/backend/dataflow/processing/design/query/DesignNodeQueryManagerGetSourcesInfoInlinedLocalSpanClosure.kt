/*
 * Builds a deferred span-finished message that reads the AtomicReference only when invoked, so it
 * shows the span held at that moment.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import io.sentry.ISpan
import java.util.concurrent.atomic.AtomicReference

class DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure(
    private val current: AtomicReference<ISpan?>,
    private val description: String,
) : () -> Any? {
    override fun invoke() =
        "Sentry span was finished, ${current.get()} ($description)"
}
