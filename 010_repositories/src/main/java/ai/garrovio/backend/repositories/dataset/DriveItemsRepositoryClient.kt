package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.IdRepositoryClient
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class DriveItemsRepositoryClient(
    client: HttpClient
) : IdRepositoryClient<DriveItemInfo>(
    client, typeOf<DriveItemInfo>()
),
    DriveItemsRepository {
}
