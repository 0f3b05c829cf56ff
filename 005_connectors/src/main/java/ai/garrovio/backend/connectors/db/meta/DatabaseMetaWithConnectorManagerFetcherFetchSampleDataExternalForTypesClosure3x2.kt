/*
 * Returns the fixed log message used when no sampling kind is set.
 */
package ai.garrovio.backend.connectors.db.meta

internal object DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesClosure3x2 : Function0<Any> {
  public override fun invoke(): Any {
    return "Sampling kind is null, fallback to SamplingKind.None"
  }
}
