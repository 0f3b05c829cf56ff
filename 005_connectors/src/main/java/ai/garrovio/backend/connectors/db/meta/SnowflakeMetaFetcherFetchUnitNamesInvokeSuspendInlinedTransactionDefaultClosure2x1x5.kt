/*
 * Lazily builds the log message for a named transaction closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta


class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x5(private val name: String) : Function0<Any> {
    override fun invoke() = "SQLTransaction($name): close statements"
}
