/*
 * Lazily builds an abort message for a named SQL transaction from a shared retry counter.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import java.util.concurrent.atomic.AtomicReference

class RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>
) : () -> Any {
    override fun invoke(): Any  {
        // Reads the counter only when invoked and adds one, so a stored 2 reads as "3 times".
        return "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
    }
}
