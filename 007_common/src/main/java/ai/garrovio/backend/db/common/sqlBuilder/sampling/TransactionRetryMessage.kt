/*
 * Log message supplier marking the named transaction's SQL failure as a retry, with its message.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class TransactionRetryMessage(private val name:String, private val e:java.sql.SQLException) :()->Any {
    override fun invoke():Any = "SQLTransaction($name) failed, retry: ${e.message}"
}
