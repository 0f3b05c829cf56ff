/*
 * Captures a drive item id and a Boolean flag, then forwards both unchanged to
 * sampleWarningNotified on the DriveItemsRepository it is invoked with.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.types.identifiers.DriveItemId

internal class DriveItemsRepositoryProviderSampleWarningNotifiedClosure2(
    private val id: DriveItemId,
    private val notifiedAboutFileSize: Boolean,
) : suspend (DriveItemsRepository) -> Unit {
    override suspend fun invoke(repository: DriveItemsRepository) {
        repository.sampleWarningNotified(id, notifiedAboutFileSize)
    }
}
