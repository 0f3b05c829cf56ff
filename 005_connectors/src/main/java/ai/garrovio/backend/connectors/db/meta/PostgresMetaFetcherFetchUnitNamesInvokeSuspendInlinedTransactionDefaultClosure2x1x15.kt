package ai.garrovio.backend.connectors.db.meta

/**
 * Builds, when called, the log message announcing that the named transaction closes its statements
 * and connection.
 */
class PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x15(private val name: String) : () -> Any {
  override fun invoke() = "SQLTransaction($name): close statements and connection"
}
