package ai.garrovio.types.graph.settings.dataset

import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentHashMap

/** How a dataset of the drive is previewed: the sample of its rows shown. */
@Serializable
data class DatasetSettings(
    val sampleSettings: SampleSettings = SampleSettings(),
)

/** Keeps the preview settings of each dataset; a dataset without its own gets [defaultSampleSettings]. */
class DatasetSettingsManager(val defaultSampleSettings: DatasetSettings = DatasetSettings()) {
    private val byDataset = ConcurrentHashMap<DriveItemId, DatasetSettings>()

    fun getSettings(driveItemId: DriveItemId): DatasetSettings = byDataset[driveItemId] ?: defaultSampleSettings

    fun setSettings(driveItemId: DriveItemId, settings: DatasetSettings) {
        byDataset[driveItemId] = settings
    }
}
