/*
 * Builds, only when invoked, the message that the named SQL transaction can't run because its
 * executable database is closed.
 */
package ai.garrovio.backend.connectors.db.meta

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
