package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemMigrationInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.DriveItemId

internal class DriveItemsRepositoryClient(

) : IdRepositoryClient("ai/garrovio/datasets/drive"), DriveItemsRepository {


    // Posts the items and returns the migration info for each created item.
    override suspend fun createItems(items: List<DriveItemInfo>): Map<DriveItemId, DriveItemMigrationInfo> =
        callPostOrThrow("createItems", items)

}
