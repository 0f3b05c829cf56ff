package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.DriveItemId

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {

  // Fetches one drive item; an empty response from the server yields null.
  override suspend fun getOrNull(id: DriveItemId): DriveItemInfo? {
    return callNullableGetOrThrow("getOrNull/${id.toStr()}")
  }

}
