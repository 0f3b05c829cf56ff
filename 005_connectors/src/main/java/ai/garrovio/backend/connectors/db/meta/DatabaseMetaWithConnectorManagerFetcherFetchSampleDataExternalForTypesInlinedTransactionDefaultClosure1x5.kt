/*
 * Builds, on each call, a log message saying the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x5(private val name: String) : () -> Any? {
    override operator fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
