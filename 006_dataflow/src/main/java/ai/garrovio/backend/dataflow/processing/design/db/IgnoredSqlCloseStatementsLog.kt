/*
 * Lazy log message naming the transaction whose statements are being closed.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class IgnoredSqlCloseStatementsLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
