package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {
    /**
     * Fetches all drive items from the "getAll" endpoint; an empty response yields an empty list.
     */
    override suspend fun getAll(): List<DriveItemInfo> = callGetList("getAll")
}
