/*
 * Copies packaged enrichment-provider YAML resources into an app data directory, decodes the
 * copies and registers the resulting providers, then compiles their scripts in the background. The
 * output attributes are loaded first. The provider list is refreshed when its version differs, and
 * each provider's QueryList.yml is compared with the packaged one to decide which query files to
 * copy. Decoding always reads from the destination directory, never from resources, so the copy
 * steps must run first. One possible-values map is shared across every provider's decoding, and a
 * single changed flag covering all providers controls whether possible values and scripts are
 * re-copied.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.backend.common.tools.files.copyFlatResource
import ai.garrovio.backend.common.tools.files.copyResourceToAppData
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.createDirectoryIfNotExists
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.existsAndContainsData
import ai.garrovio.backend.common.tools.files.resourceFileVersionChanged
import ai.garrovio.backend.common.tools.files.yaml
import ai.garrovio.backend.common.tools.files.ymlLogger
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.parameter.PossibleValuesHolder
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesConfig
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderStore
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_CPU_INTENSIVE
import ai.garrovio.tools.coroutines.appSystemCPUIntensiveCoroutineScope
import ai.garrovio.tools.multithread.mapParallel
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.launch
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.DeserializationStrategy
import okio.source

/**
 * Used by the population steps here; decodeOrNull reports through ymlLogger instead.
 */
internal val logger = KotlinLogging.logger { }

/**
 * The steps run in this order because each one reads the files the previous step wrote into
 * destinationDataDir.
 */
fun populateEnrichmentProvidersInFiles(destinationDataDir: Path) {
    val enrichmentProvidersDirPath = Path("data", "enrichmentProviders")
    val possibleGlobalValuesPath = Path(enrichmentProvidersDirPath, "utils", "possibleValues")

    // Output attributes are registered before any provider is decoded or registered.
    loadOutputAttributes(enrichmentProvidersDirPath, destinationDataDir)

    val enrichmentProvidersListResourcePath = Path(enrichmentProvidersDirPath, "EnrichmentProviderList.yml")
    val enrichmentProvidersListFile = Path(destinationDataDir, "EnrichmentProviderList.yml")
    // When this reports a change, the packaged list overwrites the app copy; otherwise the
    // existing app copy is kept as is.
    val enrichmentProviderListVersionChanged = resourceFileVersionChanged(enrichmentProvidersListFile, enrichmentProvidersListResourcePath)

    if (enrichmentProviderListVersionChanged) {
        logger.info { "EnrichmentProviderList.yml version changed, replace with app packaged version" }
        copyResourceToAppData(enrichmentProvidersListResourcePath, enrichmentProvidersListFile)
    }

    // Reads the app-data copy rather than the resource, so an unchanged-version file in the data
    // directory is what gets used.
    val enrichmentProvidersList: EnrichmentProvidersList =
        readYaml(enrichmentProvidersListFile, EnrichmentProvidersList.serializer())

    val enrichmentProviders = enrichmentProvidersList.enrichmentProviders

    // A provider's own <name>.yml definition is copied only together with a list version change;
    // otherwise the existing copy in its folder is reused.
    if (enrichmentProviderListVersionChanged) {
        enrichmentProviders.forEach { enrichmentProviderName ->
            val queriesDir = Path(destinationDataDir, enrichmentProviderName)

            queriesDir.createDirectoryIfNotExists()

            val enrichmentProviderResourcePath = Path(enrichmentProvidersDirPath, enrichmentProviderName)

            copyFlatResource(
                source = enrichmentProviderResourcePath,
                resourceNames = listOf("$enrichmentProviderName.yml"),
                dest = queriesDir,
            )
        }
    }

    // Each EnrichmentProvider is in it's own folder.
    // we only copy files to destination if the version of QueryList.yml has changed.
    // or the query was never copied.

    // First, let's inspect what we need to copy if we have something to copy at all
    val filesToPopulate = getFilesToPopulate(
        enrichmentProviders = enrichmentProviders,
        destinationDataDir = destinationDataDir,
        queryListFileName = "QueryList.yml",
        enrichmentProvidersDirPath = enrichmentProvidersDirPath,
        logger = logger,
        fileExtension = "yml"
    )

    val possibleGlobalValuesDestination = Path(destinationDataDir, "utils", "possibleValues")
    // Each entry is destructured into the provider name and the query and search query file names,
    // already carrying the .yml extension.
    filesToPopulate.forEach { (enrichmentProviderName, queries, searchQueries) ->
        logger.info { "Enrichment provider has updates: $enrichmentProviderName with queries $queries, searchQueries $searchQueries" }

        val queriesDir = Path(destinationDataDir, enrichmentProviderName)

        val enrichmentProviderResourcePath = Path(enrichmentProvidersDirPath, enrichmentProviderName)

        // getFilesToPopulate drops entries where both lists are empty, so at least one of these
        // two copies runs per entry.
        if (queries.isNotEmpty())
            copyFlatResource(
                source = enrichmentProviderResourcePath,
                resourceNames = queries,
                dest = queriesDir,
            )

        if (searchQueries.isNotEmpty())
            copyFlatResource(
                source = enrichmentProviderResourcePath,
                resourceNames = searchQueries,
                dest = queriesDir,
            )
    }

    // This is one flag for all providers: if any provider received any query file, every provider
    // reloads possible values from resources and re-copies its scripts.
    val queriesChanged = filesToPopulate.any { (_, queries, searchQueries) ->
        queries.isNotEmpty() || searchQueries.isNotEmpty()
    }

    // The same mutable map is passed to every decodeEnrichmentProvider call, so whatever one
    // provider's decoding puts in it is visible to the providers decoded after it.
    val loadedPossibleValues = mutableMapOf<String, PossibleValuesHolder>()
    // A provider whose definition file is missing or fails to decode comes back null and is
    // dropped. The remaining providers are registered in list order.
    val enrichers = enrichmentProviders.mapNotNull { enrichmentProvider ->
        decodeEnrichmentProvider(
            destinationDataDir,
            enrichmentProvider,
            enrichmentProvidersDirPath,
            loadedPossibleValues,
            queriesChanged,
            possibleGlobalValuesPath,
            possibleGlobalValuesDestination,
        )
    }.map { filledEnrichmentProvider ->
        EnrichmentProviderStore.registerEnrichmentProvider(filledEnrichmentProvider)
        // The registered providers are kept so the background job below can compile them.
        filledEnrichmentProvider
    }

    // deliberately compile in background after we give control to app start with non-compiled script.
    appSystemCPUIntensiveCoroutineScope.launch {
        // Compilations taking longer than this are logged as a warning.
        val warnThreshold = 10.seconds
        // Only slow runs are reported
        val warnOnly = true

        // Because this runs inside launch, populateEnrichmentProvidersInFiles returns before the
        // timing starts. The measured time covers the filtering and the parallel compilation.
        val duration = measureTimedValue {
            // Only providers with at least one query reporting a script are compiled.
            val enrichersToCompile = enrichers.filter { it.allQueries().any { q -> q.scriptPresent() } }

            // At most 4 providers are processed at once on the CPU-intensive dispatchers, each
            // with the destination directory passed along.
            enrichersToCompile.mapParallel(
                dispatcherProvider = APP_DISPATCHERS_CPU_INTENSIVE,
                maxParallelJobs = 4,
                elementProcessor = PopulateEnrichmentProvidersInFilesPopulateEnrichmentProvidersInFilesClosure4x2x2(destinationDataDir)
            )
        }.duration

        // For example, a 12 s run logs a warning and a 3 s run logs nothing, because warnOnly
        // being true makes the debug branch unreachable.
        if (duration > warnThreshold) {
            logger.warn(PopulateEnrichmentProvidersInFilesPopulateEnrichmentProvidersInFilesClosure4x1(duration))
        } else if (!warnOnly) {
            logger.debug(CompilationDurationMessage(duration))
        }
    }
}

/**
 * Refreshes OutputAttributes.yml from resources when its version changed, then parses the app copy
 * and registers it. Unlike decodeOrNull, readYaml throws on a missing or malformed file.
 */
private fun loadOutputAttributes(enrichmentProvidersDirPath: Path, destinationDataDir: Path) {
    val outputAttributesResourceFile = Path(enrichmentProvidersDirPath, "OutputAttributes.yml")
    val outputAttributesFile = Path(destinationDataDir, "OutputAttributes.yml")
    val versionChanged = resourceFileVersionChanged(outputAttributesFile, outputAttributesResourceFile)

    if (versionChanged) {
        copyResourceToAppData(outputAttributesResourceFile, outputAttributesFile)
    }

    UIEnrichmentOutputAttributesStore.registerOutputAttributesConfig(
        readYaml(
            outputAttributesFile,
            UIEnrichmentOutputAttributesConfig.serializer()
        )
    )
}

/**
 * Builds one provider from its folder in the destination directory. QueryList.yml supplies the
 * query names, and each name is read from <name>.yml. Missing or undecodable query files are
 * dropped with a warning rather than failing the provider.
 */
private fun decodeEnrichmentProvider(
    destinationDataDir: Path,
    enrichmentProvider: String,
    enrichmentProvidersDirPath: Path,
    loadedPossibleValues: MutableMap<String, PossibleValuesHolder>,
    queriesChanged: Boolean,
    possibleGlobalValuesPath: Path,
    possibleGlobalValuesDestination: Path,
): EnrichmentProvider? {
    val queriesDir = Path(destinationDataDir, enrichmentProvider)

    val enrichmentProviderPath = Path(queriesDir, "$enrichmentProvider.yml")
    // A missing or malformed QueryList.yml throws here and aborts the whole population instead of
    // skipping this provider.
    val queriesList = readYaml(Path(queriesDir, "QueryList.yml"), QueriesList.serializer())

    val queriesDecoded = queriesList.queries.mapNotNull {
        decodeOrNull(Path(queriesDir, "$it.yml"), EnrichmentProviderQuery.serializer())
    }

    // Duplicate checks run separately for regular and search queries, so the two groups are not
    // checked against each other here.
    checkDuplicateOutputColumnNames(queriesDecoded)

    val searchQueriesDecoded = queriesList.searchQueries.mapNotNull {
        decodeOrNull(Path(queriesDir, "$it.yml"), EnrichmentProviderQuery.serializer())
    }

    checkDuplicateOutputColumnNames(searchQueriesDecoded)

    // If the definition file is missing or invalid, the provider is skipped even though its
    // queries decoded.
    val decodedEnrichmentProvider = decodeOrNull(enrichmentProviderPath, EnrichmentProvider.serializer())
    val filledEnrichmentProvider: EnrichmentProvider? = decodedEnrichmentProvider?.let {
        // Provider-specific possible values live in a possibleValues folder inside the provider's
        // resource folder, and are mirrored into the provider's destination folder.
        val possibleSpecificValuesPath = Path(enrichmentProvidersDirPath, enrichmentProvider, "possibleValues")
        val possibleSpecificValuesDestination = Path(queriesDir, "possibleValues")

        // We always want to resolve possible values, but load them from resources only if queriesChanged
        val possibleValues = getPossibleValuesInFiles(
            queriesDecoded = queriesDecoded + searchQueriesDecoded,
            loadedPossibleValues = loadedPossibleValues,
            fileExtension = "yml",
            queriesChanged = queriesChanged,
            possibleGlobalValuesPath = possibleGlobalValuesPath,
            possibleGlobalValuesDestination = possibleGlobalValuesDestination,
            possibleSpecificValuesPath = possibleSpecificValuesPath,
            possibleSpecificValuesDestination = possibleSpecificValuesDestination
        )
        // Only the two query lists are replaced, with possible values substituted; every other
        // field comes from the provider's own YAML.
        decodedEnrichmentProvider.copy(
            queries = replacePossibleValues(queriesDecoded, possibleValues),
            searchQueries = replacePossibleValues(searchQueriesDecoded, possibleValues)
        )
    }

    // Scripts are copied only when some provider received query files during this run.
    if (queriesChanged && filledEnrichmentProvider != null) {
        val enrichmentProviderResourcePath = Path(enrichmentProvidersDirPath, enrichmentProvider)
        populateEnrichmentScript(filledEnrichmentProvider, enrichmentProviderResourcePath, queriesDir)
    }

    return filledEnrichmentProvider
}

// Each EnrichmentProvider is in it's own folder.
// we only copy files to destination if the version of QueryList.yml has changed.
// or the query was never copied.
private fun getFilesToPopulate(
    enrichmentProviders: List<String>,
    destinationDataDir: Path,
    queryListFileName: String,
    enrichmentProvidersDirPath: Path,
    logger: KLogger,
    fileExtension: String
): List<EnrichersToUpdate> {
    // For each provider, decides which query and search query files must be copied. Providers with
    // nothing to copy are filtered out at the end.
    return enrichmentProviders
        .map { enrichmentProvider ->
            val queriesDir = Path(destinationDataDir, enrichmentProvider)
            // Checked before QueryList.yml is copied, so an empty or missing folder counts as a
            // fresh install.
            val queriesAlreadyExist = existsAndContainsData(queriesDir)

            if (!queriesAlreadyExist) queriesDir.createDirectories()

            val queriesListFile = Path(destinationDataDir, enrichmentProvider, queryListFileName)
            val resourceQueryPath = Path(enrichmentProvidersDirPath, enrichmentProvider, queryListFileName)

            // The old list is decoded before any overwrite, so its version and names can be
            // compared with the packaged list afterwards.
            val existedQueriesList = if (queriesListFile.exists()) {
                val ql = decodeOrNull(queriesListFile, QueriesList.serializer())
                val queryVersionChanged = resourceFileVersionChanged(queriesListFile, resourceQueryPath)
                if (queryVersionChanged) {
                    logger.info { "QueryList.yml for $enrichmentProvider version changed, replace with app packaged version" }
                    copyResourceToAppData(resourceQueryPath, queriesListFile)
                }
                ql
            } else {
                // On a fresh copy the old list is null, so its version is compared as null against
                // the new list's version.
                copyResourceToAppData(resourceQueryPath, queriesListFile)
                null
            }

            val queriesList = readYaml(queriesListFile, QueriesList.serializer())

            // For example, an old version 3 against a new version 4 gives true. When the versions
            // match, only new names are copied: an old list [a, b] against a new list [a, b, c]
            // yields [c].
            val hasDifferentVersion = (existedQueriesList?.version != queriesList.version)

            // A folder that was missing or empty also forces every listed query to be copied.
            val doCopyAllQueries = queriesAlreadyExist.not() || hasDifferentVersion

            val existingQuery = existedQueriesList?.queries?.toSet() ?: emptySet()
            val queriesToUpdate = when (doCopyAllQueries) {
                true -> queriesList.queries
                else -> queriesList.queries - existingQuery
            }

            val existingSearchQueries = existedQueriesList?.searchQueries?.toSet() ?: emptySet()
            val searchQueriesToUpdate = when (doCopyAllQueries) {
                true -> queriesList.searchQueries
                else -> queriesList.searchQueries - existingSearchQueries
            }

            if (hasDifferentVersion) {
                logger.info { "Enrichment provider $enrichmentProvider have updates: ${queriesToUpdate.size + searchQueriesToUpdate.size}" }
            }

            // Names gain the extension here, so query a becomes a.yml, matching the resource file
            // names copyFlatResource expects.
            EnrichersToUpdate(
                enrichmentProvider = enrichmentProvider,
                queriesToUpdate = queriesToUpdate.map { "$it.$fileExtension" },
                searchQueriesToUpdate = searchQueriesToUpdate.map { "$it.$fileExtension" }
            )
        }
        .filter { (_, queries, searchQueries) -> queries.isNotEmpty() || searchQueries.isNotEmpty() }
}

/**
 * Copies every file-backed script of the provider's queries from the resource folder into the same
 * relative location under the destination folder.
 */
private fun populateEnrichmentScript(enrichmentProvider: EnrichmentProvider, source: Path, destination: Path) {
    getScriptTransformers(
        queries = enrichmentProvider.allQueries()
    ).forEach { scriptMap ->
        scriptMap.filter { it.value.isFile() }.forEach { (_, script) ->
            val directories = script.directories
            directories.forEach {
                Path(destination, it).createDirectoryIfNotExists()
            }

            // Directories are spread as path segments, so directories [x, y] with filename s give
            // source/x/y/s and destination/x/y/s.
            val scriptDirectories = directories.toTypedArray()
            copyResourceToAppData(
                resourcePath = Path(source, *scriptDirectories, script.filename),
                dest = Path(destination, *scriptDirectories, script.filename)
            )
        }
    }
}

/**
 * Opens the file, wraps it in a buffered kotlinx-io source, adapts that to an InputStream and then
 * an okio source for the yaml decoder. Decoding and I/O exceptions propagate to the caller, and
 * use closes each layer.
 */
private fun <T> readYaml(path: Path, deserializer: DeserializationStrategy<T>): T {
    return SystemFileSystem.source(path).use { rawSource ->
        rawSource.buffered().use { buffer ->
            buffer.asInputStream().use { inputStream ->
                inputStream.use {
                    yaml.decodeFromSource(deserializer, it.source())
                }
            }
        }
    }
}

/**
 * Returns null with a warning for a missing file or a decode failure. Only exceptions thrown while
 * decoding are caught; opening the file happens outside the try.
 */
private fun <T> decodeOrNull(path: Path, deserializer: DeserializationStrategy<T>): T? {
    if (!path.exists()) {
        ymlLogger.warn { "Requested file $path does not exist" }
        return null
    }

    return SystemFileSystem.source(path).use { rawSource ->
        rawSource.buffered().use { buffer ->
            buffer.asInputStream().use {
                try {
                    yaml.decodeFromSource(deserializer, it.source())
                } catch (e: Exception) {
                    ymlLogger.warn { "Error while decoding $path: ${e.message}" }
                    null
                }
            }
        }
    }
}
