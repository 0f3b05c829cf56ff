package ai.garrovio.backend.dataflow.processing.runtime

/**
 * Composite executor that combines and manages multiple RuntimeExecutor instances.
 *
 * This class implements the Composite design pattern, allowing a collection of runtime executors
 * to be treated as a single executor. It coordinates the execution of multiple subflows,
 * aggregates their logs, and determines whether a commit operation is needed.
 *
 * Primary responsibilities:
 * - Execute multiple runtime executors in sequence
 * - Aggregate log strings from all executors
 * - Determine if any executor requires a commit after execution
 *
 * @property executors The list of RuntimeExecutor instances to manage and execute
 */
open class SubflowRuntimeExecutor(
    private val executors: List<RuntimeExecutor>
) : RuntimeExecutor {

    /**
     * Indicates whether the overall execution requires a commit.
     * Returns true if any of the contained executors requires a commit.
     */
    override val commitAfterExecution: Boolean
        get() = executors.any { it.commitAfterExecution }

    /**
     * Aggregates log strings from all contained executors.
     * Combines all log messages into a single list preserving their original order.
     */
    override val logStringList: List<String>
        get() = executors.flatMap { it.logStringList }

    /**
     * Executes all contained runtime executors in sequence.
     *
     * @param context The execution context passed to each executor
     *
     * Execution behavior:
     * - Each executor is called in order of the executors list
     * - No exception handling is done at this level
     */
    override fun execute(context: ExecutionContext) {
        executors.forEach { it.execute(context) }
    }
}
