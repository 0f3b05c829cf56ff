/*
 * Builds, only when the logger calls it, the abort message for a named transaction that kept
 * failing.
 */
package ai.garrovio.backend.connectors.db.meta

import java.util.concurrent.atomic.AtomicReference

class FetchSchemaNamesRetryMessage(private val name: String, private val repetitions: AtomicReference<Int?>) : () -> Any? {
    override fun invoke(): Any? {
        // The count shown is the stored value plus one; the !! throws if the reference holds null.
        return "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
    }
}
