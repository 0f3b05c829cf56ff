/*
 * Captures a drive item id and a data image, both immutable, then on each invocation passes them
 * in that order to the given repository's replaceDataImage and returns its DriveItemInfo.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.identifiers.DriveItemId

internal class DriveItemsRepositoryProviderReplaceDataImageClosure2(
    private val id: DriveItemId,
    private val dataImage: DataImage,
) : suspend (DriveItemsRepository) -> DriveItemInfo {
    override suspend fun invoke(repository: DriveItemsRepository): DriveItemInfo =
        repository.replaceDataImage(id, dataImage)
}
