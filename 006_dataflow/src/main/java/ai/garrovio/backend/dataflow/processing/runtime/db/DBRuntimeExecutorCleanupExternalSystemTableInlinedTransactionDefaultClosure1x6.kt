package ai.garrovio.backend.dataflow.processing.runtime.db

/**
 * Log message for closing statements and connection.
 */
class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x6(
  private val name: String,
) : () -> Any {
  override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
