/*
 * Lazily builds a log message saying the named transaction closes its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class ExecutorsTransactionIgnoredSqlClosingStatementsLog(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }

}
