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

/** The settings of the running application, read from its configuration file at start. */
object GarrovioConfig {
    @Volatile
    var cache: CacheConfig = CacheConfig()

    @Volatile
    var sampling: SamplingConfig = SamplingConfig()

    /** The number of rows of a local file the types of its columns are guessed from. */
    const val MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES: Int = 100_000
}
