package ai.garrovio.types.graph.settings.dataset

import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentHashMap

/** How a dataset of the drive is previewed: the sample of its rows shown. */
@Serializable
data class DatasetSettings(
    val sampleSettings: SampleSettings = SampleSettings(),
)

/**
 * Keeps the preview settings of each dataset; a dataset without its own gets [defaultSampleSettings]: a sample of
 * the configured default size.
 */
class DatasetSettingsManager {
    val defaultSampleSettings: DatasetSettings
        get() = DatasetSettings(SampleSettings(samplingSize = GarrovioConfig.sampling.defaultSampleSize))

    private val byDataset = ConcurrentHashMap<DriveItemId, DatasetSettings>()

    fun getSettings(driveItemId: DriveItemId): DatasetSettings = byDataset[driveItemId] ?: defaultSampleSettings

    fun setSettings(driveItemId: DriveItemId, settings: DatasetSettings) {
        byDataset[driveItemId] = settings
    }
}
