/*
 * Binds a transaction and sample settings so that callers can run a sample query by passing only
 * the Query.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.types.graph.settings.SampleSettings

internal class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x4(
  private val transaction: Transaction,
  private val sampleSettings: SampleSettings
) : Function1<Query, List<ResultRow>> {
  /**
   * Hands every query to runSampleQuery with the transaction and settings captured when this
   * object was built.
   */
  public override fun invoke(query: Query): List<ResultRow> {
    return DatabaseMetaWithConnectorManagerFetcher.runSampleQuery(transaction, sampleSettings, query)
  }
}
