/*
 * Returns the fixed log message for fetching sample data of external database types.
 */
package ai.garrovio.backend.connectors.db.meta

internal object DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x1 : Function0<Any> {
  public override fun invoke(): Any {
    return "Fetch sample data external for db data types"
  }
}
