/*
 * Lazy debug message logged before a transaction closes both its statements and its connection.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class CloseStatementsAndConnectionLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
