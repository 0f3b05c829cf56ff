/*
 * Stores dataset records as DatasetInfo keyed by DatasetId, in a folder named by folderName
 * beneath the given data path, using the generic file-system repository with the supplied Json
 * serializer.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DatasetInfo
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.DatasetId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class DatasetsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json
) : RepositoryFS<DatasetId, DatasetInfo>(lifetime, Path(dbDataPath, folderName), serializer, DatasetInfo.serializer()) {
    companion object {
        const val folderName = "datasets"
    }

    /**
     * Hands the base repository the id's integer value.
     */
    override fun DatasetId.toInteger(): Int = id
}
