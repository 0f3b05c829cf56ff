package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient

class DriveItemsRepositoryClient : IdRepositoryClient(),
    DriveItemsRepository {

    // Posts the new drive item to the "create" endpoint and returns the stored item, throwing on failure.
    override suspend fun create(dto: DriveItemCreateDTO): DriveItemInfo =
        callPostOrThrow("create", dto)
}
