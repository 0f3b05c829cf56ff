package ai.garrovio.backend.connectors.db.meta

/**
 * Builds, when called, the log message saying the database was closed, with the transaction name.
 */
class PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x1(private val name: String) : () -> Any {
  override fun invoke() = "Executable database was closed. Can't execute SQLTransaction($name)"
}
