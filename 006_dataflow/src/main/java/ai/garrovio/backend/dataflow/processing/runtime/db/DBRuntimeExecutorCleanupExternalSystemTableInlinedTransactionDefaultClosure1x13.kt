/*
 * Supplies a debug log message, built only when invoked, saying the named SQL transaction is
 * closing its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

/**
 * Log message for closing statements.
 */
class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x13(
  private val name: String,
) : () -> Any {
  override fun invoke(): Any = "SQLTransaction($name): close statements"
}
