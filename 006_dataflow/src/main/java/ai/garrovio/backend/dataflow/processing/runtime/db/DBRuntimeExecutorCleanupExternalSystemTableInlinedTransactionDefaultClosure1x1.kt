package ai.garrovio.backend.dataflow.processing.runtime.db

/**
 * Log message for a SQL transaction that can't run because the database was closed.
 */
class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x1(
  private val name: String,
) : () -> Any {
  override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}
