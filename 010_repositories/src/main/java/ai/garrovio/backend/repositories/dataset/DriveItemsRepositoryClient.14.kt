package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.identifiers.NodeId

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {

    override suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId?): FileDataImage? {
        val driveItemInfo = DriveItemInfo.create(
            dataImage = fileDataImage,
            ownerNodeId = ownerNodeId,
            createTime = Time.utcNow().format(),
        )
        return createItem(driveItemInfo).dataImage.asFileDataImage()
    }

    // Client errors become a BackendException carrying the status and response text.
    override suspend fun updateByDataImage(dataImage: DataImage): DriveItemInfo? {
        return callPostOrThrow("updateByDataImage", dataImage)
    }

}
