/*
 * Returns, when invoked, the debug text saying a named transaction closes statements and
 * connection.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x10(private val name: String) : Function0<Any?> {
    override fun invoke(): Any? {
        return "SQLTransaction(" + name + "): close statements and connection"
    }
}
