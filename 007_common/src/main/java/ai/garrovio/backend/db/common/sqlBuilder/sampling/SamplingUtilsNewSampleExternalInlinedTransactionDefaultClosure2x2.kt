/*
 * Lazily builds the debug message for a transaction start, showing the current repetitions count.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke() = "SQLTransaction($name) start, repetitions: $repetitions"
}
