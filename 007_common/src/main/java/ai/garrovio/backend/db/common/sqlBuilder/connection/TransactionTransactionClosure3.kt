/*
 * Builds the abort log message lazily; the count adds one to repetitions, so a stored 2 reports 3
 * failures.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import java.util.concurrent.atomic.AtomicReference

internal class TransactionTransactionClosure3(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
) : () -> Any? {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
    }
}
