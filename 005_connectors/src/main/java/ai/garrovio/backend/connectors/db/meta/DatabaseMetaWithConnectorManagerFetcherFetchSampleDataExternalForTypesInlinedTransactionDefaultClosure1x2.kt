/*
 * Builds, only when invoked, the start message for the named SQL transaction, including its
 * repetition count.
 */
package ai.garrovio.backend.connectors.db.meta

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) start, repetitions: $repetitions"
    }
}
