/*
 * Builds a log message, on invocation, saying the named transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

internal class PostgresMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x13(private val name: String) :
    () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name): close statements"
    }
}
