/*
 * Builds, only when invoked, the message that the named SQL transaction is closing its statements
 * and connection.
 */
package ai.garrovio.backend.connectors.db.meta

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x12(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements and connection"
    }
}
