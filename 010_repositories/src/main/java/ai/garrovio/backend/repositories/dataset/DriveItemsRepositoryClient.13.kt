package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.DataImageId

class DriveItemsRepositoryClient : IdRepositoryClient(path = "driveItems"), DriveItemsRepository {

    /** Returns null when the server sends an empty response. */
    override suspend fun getByDataImageIdOrNull(dataImageId: DataImageId): DriveItemInfo? =
        callNullableGetOrThrow<DriveItemInfo>("getByDataImageIdOrNull/${dataImageId.id}")

}
