package ai.garrovio.types.graph.settings

import ai.garrovio.tools.config.GarrovioConfig
import kotlinx.serialization.Serializable

/** How design runs pick the rows they work on. */
@Serializable
enum class SamplingKind { None, FirstRows, Random }

/**
 * The sample a flow's design run works on: how the rows are picked, how many ([samplingSize]),
 * how many are shown ([samplingPreviewSize]) and the seed of a random pick.
 */
@Serializable
data class SampleSettings(
    val samplingKind: SamplingKind? = SamplingKind.FirstRows,
    val samplingSize: Int? = null,
    val samplingPreviewSize: Int? = null,
    val samplingSeed: Int? = null,
) {
    val samplingSizeOrDefault: Int get() = samplingSize ?: GarrovioConfig.sampling.defaultSampleSize
}
