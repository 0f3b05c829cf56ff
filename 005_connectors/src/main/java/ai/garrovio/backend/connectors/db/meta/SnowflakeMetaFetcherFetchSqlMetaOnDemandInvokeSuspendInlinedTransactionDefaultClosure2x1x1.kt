/*
 * Supplies the warning text for a transaction skipped because its database is closed, built from
 * the name when invoked.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x1(
    private val name: String,
) : () -> Any {
    override fun invoke(): Any =
        "Executable database was closed. Can't execute SQLTransaction($name)"
}
