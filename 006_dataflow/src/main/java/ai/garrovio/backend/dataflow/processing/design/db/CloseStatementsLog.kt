/*
 * Lazy debug message logged before a transaction closes only its statements.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class CloseStatementsLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
