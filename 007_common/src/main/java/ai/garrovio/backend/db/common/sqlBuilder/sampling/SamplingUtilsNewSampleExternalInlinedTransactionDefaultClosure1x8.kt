/*
 * Builds, on invoke, a failure message naming the transaction and the SQLException's message,
 * which may be null.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import java.sql.SQLException

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x8(
    private val name: String,
    private val e: SQLException
) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
