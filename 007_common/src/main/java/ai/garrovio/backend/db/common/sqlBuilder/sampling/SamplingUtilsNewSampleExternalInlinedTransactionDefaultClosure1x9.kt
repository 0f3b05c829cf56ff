/*
 * Builds, on invoke, a retry message naming the transaction and including the SQLException's
 * message.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import java.sql.SQLException

class SamplingUtilsNewSampleExternalInlinedTransactionDefaultClosure1x9(
    private val name: String,
    private val e: SQLException
) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, retry: ${e.message}"
}
