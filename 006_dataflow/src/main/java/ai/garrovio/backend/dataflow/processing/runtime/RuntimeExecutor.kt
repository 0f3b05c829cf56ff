/*
 * Sealed executor contract: run against a context, expose log lines and a commit flag.
 */
package ai.garrovio.backend.dataflow.processing.runtime

sealed interface RuntimeExecutor {
    fun execute(context: ExecutionContext)
    val logStringList: List<String>
    val commitAfterExecution: Boolean
}
