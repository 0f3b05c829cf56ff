/*
 * Builds, only when invoked, a message saying the named SQL transaction is closing its statements.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x13(
  private val name: String
) : () -> Any {
  override fun invoke() = "SQLTransaction($name): close statements"
}
