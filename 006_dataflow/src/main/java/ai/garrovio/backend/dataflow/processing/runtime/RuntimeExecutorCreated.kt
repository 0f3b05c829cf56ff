/*
 * Pairs a created executor with its separate internal and destination drop SQL statement lists.
 */
package ai.garrovio.backend.dataflow.processing.runtime

data class RuntimeExecutorCreated(
    val executor: RuntimeExecutor,
    val internalDropSQL: List<String>,
    val destinationDropSQL: List<String>,
)
