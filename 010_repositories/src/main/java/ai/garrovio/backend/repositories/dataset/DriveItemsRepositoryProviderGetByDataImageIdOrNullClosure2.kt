/*
 * Holds a data image id and, when invoked as a suspend function on a DriveItemsRepository, returns
 * that repository's getByDataImageIdOrNull result, including null when it gives none.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.types.identifiers.DataImageId

internal class DriveItemsRepositoryProviderGetByDataImageIdOrNullClosure2(
    private val dataImageId: DataImageId,
) : suspend (DriveItemsRepository) -> DriveItemInfo? {
    override suspend fun invoke(repository: DriveItemsRepository): DriveItemInfo? =
        repository.getByDataImageIdOrNull(dataImageId)
}
