/*
 * Resolves the possible values for query parameters whose PossibleValuesConfig asks for a file.
 * Each file's PossibleValuesHolder is loaded once into a caller-owned cache map keyed by file id.
 * Both loaders follow the same path: collect file-backed configs from all queries, keep the ones
 * not yet cached, split them by global or specific location, load each one, then return an entry
 * for every config id. getPossibleValuesInFiles reads from the file system, while
 * getPossibleValuesInMemory reads classpath resources directly. replacePossibleValues then writes
 * the resolved lists into copies of the queries.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.backend.common.tools.files.copyFlatResource
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.getResourceOrNull
import ai.garrovio.backend.common.tools.files.yaml
import ai.garrovio.backend.common.tools.files.ymlLogger
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.parameter.PossibleValuesConfig
import ai.garrovio.enrichment.domain.provider.parameter.PossibleValuesHolder
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import com.charleskorn.kaml.decodeFromStream
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * Reads value files from the destination directories and fills the cache map it is given. When
 * queriesChanged is true, files not yet at the destination are first copied there from the source
 * paths. Otherwise only files already present are read. A missing or undecodable file is logged
 * and skipped, so its id maps to an empty PossibleValuesHolder in the result.
 */
fun getPossibleValuesInFiles(
    queriesDecoded: List<EnrichmentProviderQuery>,
    loadedPossibleValues: MutableMap<String, PossibleValuesHolder>,
    fileExtension: String,
    queriesChanged: Boolean,
    possibleGlobalValuesPath: Path,
    possibleGlobalValuesDestination: Path,
    possibleSpecificValuesPath: Path,
    possibleSpecificValuesDestination: Path,
): Map<String, PossibleValuesHolder> {
    // If no query has a file-backed config, an empty map is returned and the cache is left
    // untouched.
    val possibleValueConfig = queriesDecoded.getPossibleValueConfig() ?: return emptyMap()

    val possibleValuesConfigByPlacement =
        possibleValueConfig.getPossibleValuesConfigByPlacement(
            loadedPossibleValues = loadedPossibleValues,
        )

    // Copying must finish before the read loop below so that the freshly copied files are found
    // there.
    if (queriesChanged) {
        possibleValuesConfigByPlacement.forEach { (isGlobal, notLoadedFilesConfig) ->
            val possibleValuesDestination =
                if (isGlobal) possibleGlobalValuesDestination else possibleSpecificValuesDestination
            val possibleValuesPath = if (isGlobal) possibleGlobalValuesPath else possibleSpecificValuesPath
            notLoadedFilesConfig.copyValuesResources(
                fileExtension = fileExtension,
                possibleValuesPath = possibleValuesPath,
                possibleValuesDestination = possibleValuesDestination,
            )
        }
    }

    possibleValuesConfigByPlacement.forEach { (isGlobal, notLoadedFilesConfig) ->
        val possibleValuesDestination =
            if (isGlobal) possibleGlobalValuesDestination else possibleSpecificValuesDestination
        notLoadedFilesConfig.forEach { config ->
            val possibleValuesFileId = requireNotNull(config.fileId)
            // For example, fileId "countries" with extension "yml" resolves to
            // destination/countries.yml.
            val path = Path(possibleValuesDestination, "$possibleValuesFileId.$fileExtension")
            val fileExists = path.exists()
            val possibleValues =
                if (!fileExists) {
                    ymlLogger.warn { "Requested file $path does not exist" }
                    null
                } else {
                    SystemFileSystem.source(path).buffered().asInputStream().use {
                        // Decode errors are caught per file so that one bad file does not stop the
                        // others from loading.
                        try {
                            yaml.decodeFromStream<PossibleValuesHolder>(it)
                        } catch (e: Exception) {
                            ymlLogger.warn { "Error while decoding $path: ${e.message}" }
                            null
                        }
                    }
                }
            if (possibleValues != null) {
                // Only successful decodes are cached, so an id that failed is tried again on the
                // next call.
                loadedPossibleValues[possibleValuesFileId] = possibleValues
            }
        }
    }

    return possibleValueConfig.mapPossibleValuesWithLoaded(loadedPossibleValues)
}

// Groups the configs whose files are not loaded yet by whether they use the global location.
private fun HashSet<PossibleValuesConfig>.getPossibleValuesConfigByPlacement(loadedPossibleValues: MutableMap<String, PossibleValuesHolder>) =
    filter { it.fileId !in loadedPossibleValues.keys }
        .groupBy {
            // A key of true selects the global source and destination paths in both loaders.
            it.useGlobal
        }

/**
 * Loads value files straight from resources, with no copying. A missing resource yields null and
 * is not cached. A decoding exception is not caught here, so it propagates to the caller.
 */
fun getPossibleValuesInMemory(
    queriesDecoded: List<EnrichmentProviderQuery>,
    loadedPossibleValues: MutableMap<String, PossibleValuesHolder>,
    fileExtension: String,
    possibleGlobalValuesPath: String,
    possibleSpecificValuesPath: String,
): Map<String, PossibleValuesHolder> {
    val possibleValueConfig = queriesDecoded.getPossibleValueConfig() ?: return emptyMap()

    val possibleValuesConfigByPlacement =
        possibleValueConfig.getPossibleValuesConfigByPlacement(
            loadedPossibleValues = loadedPossibleValues,
        )

    possibleValuesConfigByPlacement.forEach { (isGlobal, possibleValuesPath) ->
        possibleValuesPath.forEach { config ->
            val possibleValuesFileId = requireNotNull(config.fileId)
            val possibleValues =
                if (isGlobal) {
                    // The resource name is built with "/" separators, for example "<global
                    // path>/countries.yml".
                    getResourceOrNull("$possibleGlobalValuesPath/$possibleValuesFileId.$fileExtension")
                        ?.use {
                            yaml.decodeFromStream<PossibleValuesHolder>(it)
                        }
                } else {
                    getResourceOrNull("$possibleSpecificValuesPath/$possibleValuesFileId.$fileExtension")
                        ?.use {
                            yaml.decodeFromStream<PossibleValuesHolder>(it)
                        }
                }

            if (possibleValues != null) {
                loadedPossibleValues[possibleValuesFileId] = possibleValues
            }
        }
    }

    return possibleValueConfig.mapPossibleValuesWithLoaded(loadedPossibleValues)
}

/**
 * Every collected config gets an entry in the result. An id absent from the cache falls back to a
 * new, empty PossibleValuesHolder.
 */
private fun HashSet<PossibleValuesConfig>.mapPossibleValuesWithLoaded(loadedPossibleValues: Map<String, PossibleValuesHolder>) =
    associate {
        val possibleValuesFileId = requireNotNull(it.fileId)
        val possibleValues = loadedPossibleValues[possibleValuesFileId] ?: PossibleValuesHolder()
        possibleValuesFileId to possibleValues
    }

/**
 * Gathers the configs with useFile set from every parameter of every query. The HashSet merges
 * equal configs, so a file shared by several parameters is handled once. It returns null instead
 * of an empty set so callers can exit early.
 */
private fun List<EnrichmentProviderQuery>.getPossibleValueConfig(): HashSet<PossibleValuesConfig>? {
    val possibleValueConfig = hashSetOf<PossibleValuesConfig>()
    this.forEach {
        possibleValueConfig +=
            it.queryParameters
                .map { param -> param.possibleValuesConfig }
                .filter { possibleValuesConfig -> possibleValuesConfig.useFile }
    }

    return possibleValueConfig.ifEmpty { null }
}

private fun List<PossibleValuesConfig>.copyValuesResources(
    fileExtension: String,
    possibleValuesPath: Path,
    possibleValuesDestination: Path,
) {
    // The destination directory is created before copying. Names of files already present at the
    // destination are filtered out of the copy list.
    possibleValuesDestination.createDirectories()
    copyFlatResource(
        source = possibleValuesPath,
        resourceNames = map { "${it.fileId}.$fileExtension" }.filter { fileName -> !Path(possibleValuesDestination, fileName).exists() },
        dest = possibleValuesDestination,
    )
}

/**
 * Returns copies of the queries. For each file-backed parameter, possibleValues is replaced by the
 * list stored under its fileId, or kept as is when the map has no entry for that id.
 */
fun replacePossibleValues(
    queries: List<EnrichmentProviderQuery>,
    possibleValues: Map<String, PossibleValuesHolder>,
) = queries.map { query ->
    query.copy(
        queryParameters =
            query.queryParameters.map { queryParameter ->
                if (queryParameter.possibleValuesConfig.useFile) {
                    queryParameter.copy(
                        possibleValues =
                            possibleValues[queryParameter.possibleValuesConfig.fileId]?.possibleValues
                                ?: queryParameter.possibleValues,
                    )
                } else {
                    // Parameters that do not use a file pass through unchanged.
                    queryParameter
                }
            },
    )
}
