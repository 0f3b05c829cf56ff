/*
 * Lazily builds the error message for an unhandled transaction failure, including the exception's
 * message.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure2x14(private val name: String, private val e: Exception) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
