/*
 * Returns, on each call, a failure-and-retry message for the named transaction that includes the
 * SQLException's text.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException

class PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x9(
    private val name: String,
    private val e: SQLException
) :
    () -> Any
{
    override fun invoke(): Any =
        "SQLTransaction($name) failed, retry: ${e.message}"
}
