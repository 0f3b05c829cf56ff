/*
 * Stateless suspend function object that calls getNextDataImageId on whichever
 * DriveItemsRepository it is invoked with and returns that id unchanged.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.types.identifiers.DataImageId

internal class DriveItemsRepositoryProviderGetNextDataImageIdClosure2 :
    suspend (DriveItemsRepository) -> DataImageId {
    override suspend fun invoke(repository: DriveItemsRepository): DataImageId =
        repository.getNextDataImageId()
}
