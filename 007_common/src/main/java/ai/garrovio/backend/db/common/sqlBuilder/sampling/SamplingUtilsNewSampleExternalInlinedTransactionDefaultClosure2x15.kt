/*
 * Lazily builds a debug message naming the transaction whose statements and connection close.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x15(private val name: String) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
