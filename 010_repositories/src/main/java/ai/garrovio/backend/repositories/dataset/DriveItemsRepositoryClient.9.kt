package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {

    // Posts the drive item; callPostOrThrow times the request, maps client errors to
    // BackendException and an empty response to EmptyResponseException.
    override suspend fun createDatasetIfNotExists(dto: DriveItemCreateDTO): DriveItemInfo {
        val path = "createDriveItemIfNotExists"

        return callPostOrThrow(path, dto)
    }
}
