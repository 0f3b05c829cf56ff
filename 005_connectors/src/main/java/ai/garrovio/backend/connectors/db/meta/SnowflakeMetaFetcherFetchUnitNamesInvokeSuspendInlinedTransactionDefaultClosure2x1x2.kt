/*
 * Lazily builds the log message that reports a named SQL transaction's start and its repetition
 * count.
 */
package ai.garrovio.backend.connectors.db.meta


class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x2(private val name: String, private val repetitions: Int) : Function0<Any> {
    override fun invoke() = "SQLTransaction($name) start, repetitions: $repetitions"
}
