package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.ProvidedCellView
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Sends a [CellView] as the [ProvidedCellView] of its columns and rows. */
object CellViewSerializer : KSerializer<CellView> {
    private val delegate = ProvidedCellView.serializer()

    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: CellView) =
        encoder.encodeSerializableValue(delegate, value as? ProvidedCellView ?: ProvidedCellView(value.cols, value.rows))

    override fun deserialize(decoder: Decoder): CellView = decoder.decodeSerializableValue(delegate)
}

/**
 * The rows of a dataset loaded to be shown, with the [errors] met reading them; for a variant,
 * [variantRowsCount] rows in all and the rows of the [originalCellView] it was made from.
 */
data class DriveItemLoadTableResult(
    val cellView: CellView,
    val errors: List<String>,
    val variantRowsCount: Int? = null,
    val originalCellView: CellView? = null,
)

/** A dataset as its page shows it: its file, the rows of its current variant, its settings and variants. */
@Serializable
data class DriveItemTableData(
    val name: String,
    val fileDataImage: FileDataImage,
    @Serializable(with = CellViewSerializer::class)
    val cellView: CellView?,
    @Serializable(with = CellViewSerializer::class)
    val originalCellView: CellView? = null,
    val notifiedAboutSampleWarning: Boolean,
    val settings: DatasetSettings,
    val variants: List<DatasetVariant>,
    val currentVariantId: VariantId,
    val variantRowsCount: Int? = null,
    val loadingErrors: List<String>,
    val isPreview: Boolean,
)

/** A file read before it is stored as a dataset: its first rows, and the name suggested for it. */
@Serializable
class DriveItemPreviewData(
    val fileDataImage: FileDataImage,
    @Serializable(with = CellViewSerializer::class)
    val cellView: CellView,
    val loadingErrors: Array<String>,
    val suggestedName: String?,
    val rowsCount: String,
)

/** A dataset as the drive lists it, with its owner's [role] and the members it is shared with. */
@Serializable
data class DriveItemDescriptor(
    val id: DriveItemId,
    val name: String,
    val description: String?,
    val ownerNodeIdOpt: NodeId?,
    val dataImage: DataImage,
    val createdAt: String,
    val updatedAt: String,
    val notifiedAboutFileSize: Boolean,
    val variants: List<DatasetVariant>,
    val currentVariant: DatasetVariant,
    val role: Role?,
    val sharedMembers: Set<String>,
)
