/*
 * Loads enrichment provider definitions from bundled YAML resources into in-memory stores, and
 * skips loading when EnrichmentProviderStore already holds more entries than
 * SystemEnrichmentProviderStore. The loader first reads the provider list and the output
 * attributes config. It then finds each provider's query and search query files and loads the
 * providers in parallel, all sharing one possible-values map. Every provider is registered before
 * any transformer script is compiled, and script compilation can be turned off.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.backend.common.tools.files.getResource
import ai.garrovio.backend.common.tools.files.getResourceOrNull
import ai.garrovio.backend.common.tools.files.yaml
import ai.garrovio.enrichment.domain.credits.ApiCreditsConfig
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.parameter.PossibleValuesHolder
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.ui.SystemEnrichmentProviderStore
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesConfig
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentCreditsConfigStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderStore
import ai.garrovio.tools.multithread.mapParallel
import io.github.oshai.kotlinlogging.KotlinLogging
import okio.source
import java.io.InputStream


suspend fun populateEnrichmentProvidersInMemory(loadScripts: Boolean = true) {
    /**
     * Provider only for loading enrichment providers once (prepopulate the list of enrichment providers)
     */
    if (EnrichmentProviderStore.enrichmentProviderSize() > SystemEnrichmentProviderStore.enrichmentProviderSize()) {
        // Example: 5 providers against 2 system providers returns here, while equal counts such as
        // 0 and 0 go on to load.
        return
    }

    try {
        // Any Exception thrown while loading, registering or compiling is logged and swallowed, so
        // the caller never sees the failure.
        populateEnrichersInMemory(loadScripts)
    } catch (e: Exception) {
        logger.error(e) { "Failed to prepopulate enrichment providers in-memory" }
    }
}

private suspend fun populateEnrichersInMemory(loadScripts: Boolean = true) {
    val enrichmentProvidersDirPath = "data/enrichmentProviders"
    val possibleGlobalValuesPath = "$enrichmentProvidersDirPath/utils/possibleValues"

    // The list and OutputAttributes.yml are read with getResource, while the per-provider files
    // below use getResourceOrNull and are skipped when missing.
    val enrichmentProvidersList = getResource("$enrichmentProvidersDirPath/EnrichmentProviderList.yml").use {
        yaml.decodeFromSource<EnrichmentProvidersList>(it.source())
    }

    val outputAttributesFile = getResource("$enrichmentProvidersDirPath/OutputAttributes.yml").use {
        yaml.decodeFromSource<UIEnrichmentOutputAttributesConfig>(it.source())
    }
    UIEnrichmentOutputAttributesStore.registerOutputAttributesConfig(outputAttributesFile)

    // Providers with no QueryList.yml are dropped by mapNotNull, and each listed name gets a
    // suffix, so "person" becomes "person.yml".
    val enrichmentProviders = enrichmentProvidersList.enrichmentProviders.mapNotNull { enrichmentProvider ->
        getResourceOrNull("$enrichmentProvidersDirPath/${enrichmentProvider}/QueryList.yml")?.use {
            val queriesList = yaml.decodeFromSource<QueriesList>(it.source())
            val queriesToUpdate = queriesList.queries
            val searchQueries = queriesList.searchQueries
            EnrichersToUpdate(
                enrichmentProvider = enrichmentProvider,
                queriesToUpdate = queriesToUpdate.map { it + ".yml" },
                searchQueriesToUpdate = searchQueries.map { it + ".yml" },
            )
        }
    }

    // This map is passed to every provider load and on into getPossibleValuesInMemory, so entries
    // loaded for one provider are visible to later calls.
    val loadedPossibleValues = mutableMapOf<String, PossibleValuesHolder>()

    val enrichmentProvidersWithQueries = enrichmentProviders.mapParallel { (enrichmentProviderName, queries, search) ->
        val enrichmentProviderPath = "$enrichmentProvidersDirPath/$enrichmentProviderName"
        // When a provider has no own <name>.yml, the lambda returns null, and filterNotNull
        // removes that provider.
        val enrichmentResource = getResourceOrNull("$enrichmentProviderPath/${enrichmentProviderName}.yml")
            ?: return@mapParallel null

        loadEnrichmentProvider(
            enrichmentResource = enrichmentResource,
            queries = queries,
            enrichmentProviderPath = enrichmentProviderPath,
            search = search,
            possibleGlobalValuesPath = possibleGlobalValuesPath,
            loadedPossibleValues = loadedPossibleValues,
        )
    }.filterNotNull()

    /**
     * Register in store, so that it is available whenever
     */
    enrichmentProvidersWithQueries.forEach {
        // Registration starts only after every parallel load has finished.
        EnrichmentProviderStore.registerEnrichmentProvider(it)
    }
    
    logger.info { "Enrichment provider credits.yml was loaded for: ${EnrichmentCreditsConfigStore.enrichmentProvidersWithCreditsConfig()}" }

    // When loadScripts is false, providers stay registered but no transformer scripts are
    // compiled.
    if (!loadScripts) {
        return
    }

    enrichmentProvidersWithQueries.forEach { enrichmentProviderWithQueries ->
        compileTransformerScripts(enrichmentProviderWithQueries, enrichmentProvidersDirPath)
    }
}

/**
 * Decodes one provider, its queries and its search queries, fills in possible values, and returns
 * a copy of the provider; a credits.yml, if present, is registered in EnrichmentCreditsConfigStore
 * as a side effect.
 */
private fun loadEnrichmentProvider(
    enrichmentResource: InputStream,
    queries: List<String>,
    enrichmentProviderPath: String,
    search: List<String>,
    loadedPossibleValues: MutableMap<String, PossibleValuesHolder>,
    possibleGlobalValuesPath: String,
): EnrichmentProvider {
    val decodedEnrichmentProvider = enrichmentResource.use {
        yaml.decodeFromSource<EnrichmentProvider>(it.source())
    }

    // Query files that are missing are skipped without error.
    val queriesDecoded = queries.mapNotNull { query ->
        getResourceOrNull("$enrichmentProviderPath/$query")?.use {
            yaml.decodeFromSource<EnrichmentProviderQuery>(it.source())
        }
    }

    // Queries and search queries are checked separately, so a name shared between the two lists is
    // not compared here.
    checkDuplicateOutputColumnNames(queriesDecoded)

    val searchQueriesDecoded = search.mapNotNull { query ->
        getResourceOrNull("$enrichmentProviderPath/$query")?.use {
            yaml.decodeFromSource<EnrichmentProviderQuery>(it.source())
        }
    }

    checkDuplicateOutputColumnNames(searchQueriesDecoded)

    val possibleSpecificValuesPath = "$enrichmentProviderPath/possibleValues"
    // Both lists are joined so that one possible-values result serves both replacePossibleValues
    // calls below.
    val possibleValues = getPossibleValuesInMemory(
        queriesDecoded = queriesDecoded + searchQueriesDecoded,
        fileExtension = "yml",
        loadedPossibleValues = loadedPossibleValues,
        possibleGlobalValuesPath = possibleGlobalValuesPath,
        possibleSpecificValuesPath = possibleSpecificValuesPath,
    )

    // copy keeps every other decoded field and replaces only the two query lists.
    val filledEnrichmentProvider = decodedEnrichmentProvider.copy(
        queries = replacePossibleValues(queriesDecoded, possibleValues),
        searchQueries = replacePossibleValues(searchQueriesDecoded, possibleValues),
    )

    val config = getResourceOrNull("$enrichmentProviderPath/credits.yml")?.use {
        yaml.decodeFromSource<ApiCreditsConfig>(it.source())
    }
    // A provider without credits.yml registers nothing and is missing from the log line above.
    if (config != null) {
        EnrichmentCreditsConfigStore.registerEnrichmentApiCreditsConfig(config)
    }

    return filledEnrichmentProvider
}
