/*
 * Builds the debug text logged once a transaction has finished.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal class ExecuteNativeSqlFinished(private val name: String) : () -> Any {
    override fun invoke(): String = "SQLTransaction($name) finished"
}
