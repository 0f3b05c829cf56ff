/*
 * Returns, when invoked, the warning text for a named transaction attempted on a closed database.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x1(private val name: String) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Executable database was closed. Can't execute SQLTransaction(" + name + ")"
    }
}
