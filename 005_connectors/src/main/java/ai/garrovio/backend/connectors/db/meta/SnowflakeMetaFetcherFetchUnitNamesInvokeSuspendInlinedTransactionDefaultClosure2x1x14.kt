/*
 * Builds, only when invoked, a message that the named SQL transaction failed and aborts; a null
 * exception message prints as "null".
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x14(
  private val name: String,
  private val exception: Exception
) : () -> Any {
  override fun invoke() =
    "SQLTransaction($name) failed, can't handle exception, abort: ${exception.message}"
}
