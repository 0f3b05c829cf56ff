package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.Serializable

/** Asks to store the previewed data image [dataImageId] as a dataset, under [name] or else its file's name. */
@Serializable
data class DriveItemCreateFromDataImageDTO(
    val dataImageId: DataImageId,
    val name: String? = null,
)

/** Asks to read the previewed data image [dataImageId] again with [fileFormat]. */
@Serializable
data class DriveItemRefreshPreviewDTO(
    val dataImageId: DataImageId,
    val fileFormat: FileFormat,
)

/** Asks to make the previewed data image [dataImageId] the content of the dataset [driveItemId]. */
@Serializable
data class DriveItemReplaceSourceDTO(
    val driveItemId: DriveItemId,
    val dataImageId: DataImageId,
)

/** Asks to add to the dataset [driveItemId] a variant [name] (numbered when taken) of [views]. */
@Serializable
data class DriveItemCreateVariantDTO(
    val driveItemId: DriveItemId,
    val name: String,
    val views: ViewsToApply,
)

@Serializable
data class DriveItemDuplicateVariantDTO(
    val driveItemId: DriveItemId,
    val variantId: VariantId,
)

/** Asks to change the variant [variantId] of the dataset [driveItemId]: what is null stays as it is. */
@Serializable
data class DriveItemUpdateVariantDTO(
    val driveItemId: DriveItemId,
    val variantId: VariantId,
    val name: String? = null,
    val views: ViewsToApply? = null,
)
