/*
 * Builds, on each call, a log message reporting that the named SQL transaction failed with this
 * SQLException's message and will be retried.
 */
package ai.garrovio.backend.connectors.db.meta

import java.sql.SQLException

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x9(private val name: String, private val e: SQLException) : () -> Any? {
    override operator fun invoke(): Any {
        return "SQLTransaction($name) failed, retry: ${e.message}"
    }
}
