package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.api.Info
import ai.garrovio.types.identifiers.DatasetId
import kotlinx.serialization.Serializable

/** A dataset as kept before datasets became drive items. */
@Serializable
data class DatasetInfo(
    override val id: DatasetId,
    val name: String,
    val dataImage: DataImage,
) : Info<DatasetId> {
    override fun withId(id: Int): DatasetInfo = copy(id = DatasetId(id))
}
