/*
 * Supplies a lazily built message that reports how long the script compilation took.
 */
package ai.garrovio.backend.exampleData.enrichment

import kotlin.time.Duration

class PopulateEnrichmentProvidersInFilesPopulateEnrichmentProvidersInFilesClosure4x1(private val duration: Duration) : () -> Any {
    /**
     * The duration is rendered through the string template on every call, not once at
     * construction.
     */
    override fun invoke(): Any = "Enrichment scripts has been compiled in $duration"
}
