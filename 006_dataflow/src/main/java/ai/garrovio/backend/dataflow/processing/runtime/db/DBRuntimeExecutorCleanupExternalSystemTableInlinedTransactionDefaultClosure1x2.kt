package ai.garrovio.backend.dataflow.processing.runtime.db

/**
 * Log message for the start of the SQL transaction named `name`.
 */
class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x2(
  private val name: String,
  private val repetitions: Int,
) : () -> Any {
  override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}
