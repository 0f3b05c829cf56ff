/*
 * Returns the start log text for a named transaction, with its repetition count.
 */
package ai.garrovio.backend.db.postgresql.repository

class PostgreSQLUserTablesDBCreateTablesOrUpdateInlinedTransactionDefaultClosure1x2(
    val name: String,
    val repetitions: Int,
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}
