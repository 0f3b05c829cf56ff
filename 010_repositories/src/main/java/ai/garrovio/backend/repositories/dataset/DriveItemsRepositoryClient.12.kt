package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.types.identifiers.DriveItemId

// replaceDataImage sends the data image for a drive item with an HTTP PUT request
// and returns the drive item info from the response; failures are thrown.
public class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {

    override suspend fun replaceDataImage(id: DriveItemId, dataImage: DataImage): DriveItemInfo {
        val path = "replaceDataImage/${id.id}"
        return callPutOrThrow(path, dataImage)
    }
}
