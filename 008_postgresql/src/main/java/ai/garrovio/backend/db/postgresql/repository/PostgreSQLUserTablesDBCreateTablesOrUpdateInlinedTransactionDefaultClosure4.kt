/*
 * Builds the abort message, reporting the stored count plus one as failures, so a count of 2 reads
 * "3 times".
 */
package ai.garrovio.backend.db.postgresql.repository

import java.util.concurrent.atomic.AtomicReference

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure4(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
) : () -> Any {
    override fun invoke(): Any =
        "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
}
