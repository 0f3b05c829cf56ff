package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.DriveItemId

public class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {
    // Sends the changed drive item to the server, logs how long the call took,
    // and turns failures into backend errors.
    public override suspend fun update(id: DriveItemId, updatedDriveItem: DriveItemInfo): DriveItemInfo = callPutOrThrow(
        "update",
        updatedDriveItem
    )
}
