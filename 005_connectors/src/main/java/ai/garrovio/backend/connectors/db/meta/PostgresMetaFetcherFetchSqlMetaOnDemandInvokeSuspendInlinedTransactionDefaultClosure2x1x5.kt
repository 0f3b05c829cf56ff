/*
 * Builds the lazy log message saying the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x5(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }

}
