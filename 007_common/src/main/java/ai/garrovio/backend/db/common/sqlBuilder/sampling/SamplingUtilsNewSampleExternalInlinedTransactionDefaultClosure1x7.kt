/*
 * Builds, on invoke, a log message that the named transaction is closing its statements.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x7(private val name: String) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements"
}
