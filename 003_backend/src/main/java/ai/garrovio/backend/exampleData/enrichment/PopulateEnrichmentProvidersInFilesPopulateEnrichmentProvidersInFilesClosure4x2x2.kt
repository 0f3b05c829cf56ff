/*
 * A suspend step, run once per provider, that logs the provider id and then compiles that
 * provider's transformer scripts under one destination directory fixed at construction.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.enrichment.domain.provider.EnrichmentProvider

import kotlinx.io.files.Path

internal class PopulateEnrichmentProvidersInFilesPopulateEnrichmentProvidersInFilesClosure4x2x2(
    private val destinationDataDir: Path,
) : suspend (EnrichmentProvider) -> Unit {
    /**
     * Each call reuses the same destinationDataDir, so every provider passed in compiles against
     * the same base path.
     */
    override suspend fun invoke(enrichmentProvider: EnrichmentProvider) {
        logger.info { "Compile enrichment scripts for ${enrichmentProvider.id}" }

        // The second parameter is left at its default value
        compileTransformerScripts(enrichmentProvider = enrichmentProvider, enrichmentBasePath = destinationDataDir)
    }
}
