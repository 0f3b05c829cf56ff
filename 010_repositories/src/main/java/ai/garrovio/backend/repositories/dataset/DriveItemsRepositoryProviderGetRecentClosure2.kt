/*
 * Stateless suspend function object that returns the list from getRecent on whichever
 * DriveItemsRepository it is invoked with, unchanged.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo

internal class DriveItemsRepositoryProviderGetRecentClosure2 :
    suspend (DriveItemsRepository) -> List<DriveItemInfo> {
    override suspend fun invoke(repository: DriveItemsRepository): List<DriveItemInfo> =
        repository.getRecent()
}
