/*
 * Captures a drive item id at construction and, when invoked with a DriveItemsRepository, forwards
 * that id to the repository's deleteIfNotUsed.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.types.identifiers.DriveItemId

internal class DriveItemsRepositoryProviderDeleteIfNotUsedClosure2(
    private val id: DriveItemId,
) : suspend (DriveItemsRepository) -> Unit {
    override suspend fun invoke(repository: DriveItemsRepository) {
        repository.deleteIfNotUsed(id)
    }
}
