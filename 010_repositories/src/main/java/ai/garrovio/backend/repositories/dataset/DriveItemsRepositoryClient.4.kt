package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {

    override suspend fun getRecent(): List<DriveItemInfo> =
        callGetList("getRecent")

}
