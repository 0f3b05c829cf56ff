/*
 * Bundles runtime executors, drop statement lists and an optional error message.
 */
package ai.garrovio.backend.dataflow.processing.runtime

data class ExecutorList (
    val executors: List<RuntimeExecutor>,
    val systemTableDrop: List<String>,
    val destinationDropSQL: List<String>,
    val error: String? = null
)
