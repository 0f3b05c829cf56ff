/*
 * Holds one DataImage and, when invoked as a suspend function with a DriveItemsRepository, passes
 * it to updateByDataImage and returns the resulting DriveItemInfo.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.core.graph.dataimage.DataImage

internal class DriveItemsRepositoryProviderUpdateByDataImageClosure2(
    private val dataImage: DataImage,
) : suspend (DriveItemsRepository) -> DriveItemInfo {
    override suspend fun invoke(repository: DriveItemsRepository): DriveItemInfo =
        repository.updateByDataImage(dataImage)
}
