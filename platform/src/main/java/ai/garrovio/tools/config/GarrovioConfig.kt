package ai.garrovio.tools.config

import kotlinx.serialization.Serializable

/** Sizes of the in-memory caches, in entries. */
@Serializable
data class CacheConfig(
    val designDontRepeatErrorMaxCacheSize: Long = 1000,
    val designTableDataMaxCacheSize: Long = 100,
    val localDestinationDataMaxCacheSize: Long = 100,
    val metaFetcherMaxCacheSize: Long = 1000,
    val samplingDataPreviewMaxCacheSize: Long = 100,
    val tableColumnsMaxCacheSize: Long = 1000,
)

/** How many rows design runs work on. */
@Serializable
data class SamplingConfig(
    val defaultSampleSize: Int = 10_000,
    val localFileDesignPreviewSize: Int = 1000,
)

/**
 * Where flows are exported to GitHub: the repository [repositoryName] (owner/name), through pull requests on
 * [baseBranch], with the REST API at [apiUrl] (GitHub Enterprise or a test server give another one).
 */
@Serializable
data class GithubConfig(
    val oauthToken: String = "",
    val repositoryName: String = "",
    val baseBranch: String = "main",
    val apiUrl: String = "https://api.github.com",
) {
    val isConfigured: Boolean get() = oauthToken.isNotBlank() && repositoryName.isNotBlank()
}

/** How CSV files are read: a value longer than [maxSymbols] characters fails the read. */
@Serializable
data class CSVConfig(
    val maxSymbols: Int = 4096,
)

/** The AI model the app's AI columns and chat use unless a request names another. */
@Serializable
data class GPTConfig(
    val model: String = "gpt-4o-mini",
)

/** The settings of the running application, as its configuration file `app.yaml` holds them. */
@Serializable
data class Config(
    val variant: AppVariants = AppVariants.Tabula,
    val developmentMode: Boolean = false,
    val cache: CacheConfig = CacheConfig(),
    val sampling: SamplingConfig = SamplingConfig(),
    val csv: CSVConfig = CSVConfig(),
    val github: GithubConfig = GithubConfig(),
    val gpt: GPTConfig = GPTConfig(),
    val recipeAllowed: Boolean = false,
)

/** The settings of the running application, read from its configuration file at start. */
object GarrovioConfig {
    @Volatile
    var cache: CacheConfig = CacheConfig()

    @Volatile
    var sampling: SamplingConfig = SamplingConfig()

    @Volatile
    var github: GithubConfig = GithubConfig()

    @Volatile
    var variant: AppVariants = AppVariants.Tabula

    @Volatile
    var developmentMode: Boolean = false

    @Volatile
    var csv: CSVConfig = CSVConfig()

    @Volatile
    var gpt: GPTConfig = GPTConfig()

    @Volatile
    var recipeAllowed: Boolean = false

    /** Makes [config] the settings of the running application. */
    fun setConfig(config: Config) {
        variant = config.variant
        developmentMode = config.developmentMode
        cache = config.cache
        sampling = config.sampling
        csv = config.csv
        github = config.github
        gpt = config.gpt
        recipeAllowed = config.recipeAllowed
    }

    /** The current settings, as one value. */
    fun toConfigClass(): Config = Config(variant, developmentMode, cache, sampling, csv, github, gpt, recipeAllowed)

    /** The number of rows of a local file the types of its columns are guessed from. */
    const val MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES: Int = 100_000
}
