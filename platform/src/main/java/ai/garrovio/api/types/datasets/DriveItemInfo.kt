package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.Serializable

/** A saved way of viewing a dataset: its [views] applied to the original table. */
@Serializable
data class DatasetVariant(
    val id: VariantId,
    val name: String,
    val views: ViewsToApply = ViewsToApply(),
) {
    companion object {
        /** The dataset as it is, without views. */
        val defaultVariant = DatasetVariant(VariantId(0), "Original")

        fun create(id: VariantId, name: String, views: ViewsToApply): DatasetVariant = DatasetVariant(id, name, views)
    }
}

/**
 * A dataset of the drive: the data of [dataImage] under a [name], with the variants the user saved.
 * A dataset a node made (an output file) names that node as [ownerNodeId]. Dates are in the text
 * form of `tools.serializer.format`.
 */
@Serializable
data class DriveItemInfo(
    override val id: DriveItemId,
    val name: String,
    val description: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val dataImage: DataImage,
    val ownerNodeId: NodeId? = null,
    val notifiedAboutFileSize: Boolean = false,
    val variants: List<DatasetVariant> = listOf(DatasetVariant.defaultVariant),
    val currentVariantId: VariantId = DatasetVariant.defaultVariant.id,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<DriveItemId> {

    val currentVariant: DatasetVariant
        get() = variants.firstOrNull { it.id == currentVariantId } ?: DatasetVariant.defaultVariant

    override fun withId(id: Int): DriveItemInfo = copy(id = DriveItemId(id))

    companion object {
        /** A new dataset of the file [dataImage], named after its file; its id is given when it is stored. */
        fun create(dataImage: FileDataImage, ownerNodeId: NodeId?, createTime: String): DriveItemInfo =
            DriveItemInfo(
                id = DriveItemId(0),
                name = dataImage.name,
                createdAt = createTime,
                updatedAt = createTime,
                dataImage = dataImage,
                ownerNodeId = ownerNodeId,
            )
    }
}

/** Asks to store a new dataset of [dataImage]. */
@Serializable
data class DriveItemCreateDTO(
    val name: String,
    val dataImage: DataImage,
    val ownerNodeId: NodeId? = null,
    val permissions: Permissions? = null,
)

/** The ids a dataset and its data image got on the sync server. */
@Serializable
data class DriveItemMigrationInfo(
    val driveItemId: DriveItemId,
    val dataImageId: DataImageId,
)
