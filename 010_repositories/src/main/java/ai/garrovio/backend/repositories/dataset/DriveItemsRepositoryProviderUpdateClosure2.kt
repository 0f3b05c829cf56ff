/*
 * Captures a drive item id and a replacement DriveItemInfo; invoking it with a
 * DriveItemsRepository calls update with both and returns the DriveItemInfo the repository gives
 * back.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.types.identifiers.DriveItemId

internal class DriveItemsRepositoryProviderUpdateClosure2(
    private val id: DriveItemId,
    private val updatedDriveItem: DriveItemInfo,
) : suspend (DriveItemsRepository) -> DriveItemInfo {
    override suspend fun invoke(repository: DriveItemsRepository): DriveItemInfo =
        repository.update(id, updatedDriveItem)
}
