/*
 * Builds the abort message from repetitions plus one, so a stored 2 reads "3 times".
 */
package ai.garrovio.backend.repositories.jobrun

import java.util.concurrent.atomic.AtomicReference

class TableManagerDataTableExistsInlinedTransactionDefaultClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>
) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
}
