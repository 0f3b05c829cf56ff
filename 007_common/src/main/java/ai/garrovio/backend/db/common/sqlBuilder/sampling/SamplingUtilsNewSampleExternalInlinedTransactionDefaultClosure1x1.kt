/*
 * Builds, on invoke, a message that the executable database is closed, naming the transaction.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke() = "Executable database was closed. Can't execute SQLTransaction($name)"
}
