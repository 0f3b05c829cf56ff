/*
 * Builds the abort message for a transaction that has failed repeatedly.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import java.util.concurrent.atomic.AtomicReference

internal class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>
) : () -> Any {
    /**
     * Reports repetitions plus one, so a stored 2 reads "failed 3 times"; a null count throws.
     */
    override fun invoke() =
        "SQLTransaction($name) failed ${repetitions.get()!!.inc()} times without success, abort"
}
