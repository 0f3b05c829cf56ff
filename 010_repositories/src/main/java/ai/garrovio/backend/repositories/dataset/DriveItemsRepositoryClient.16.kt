package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.DriveItemId

class DriveItemsRepositoryClient : IdRepositoryClient<DriveItemId, DriveItemInfo>(), DriveItemsRepository {

    override fun DriveItemId.toStr(): String {
        return id.toString()
    }

    override suspend fun deleteIfNotUsed(id: DriveItemId) {
        callDeleteOrThrow<Unit>("deleteIfNotUsed/${id.id}")
    }
}
