/*
 * Log message supplier for a failed transaction, with the SQL exception's message appended.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class TransactionFailedMessage(private val name:String, private val e:java.sql.SQLException) :()->Any {
    override fun invoke():Any = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
