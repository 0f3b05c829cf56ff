/*
 * Log message supplier saying the named transaction closes its statements.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class TransactionCloseStatementsMessage(private val name:String) :()->Any {
    override fun invoke():Any = "SQLTransaction($name): close statements"
}
