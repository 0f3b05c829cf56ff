/*
 * Keeps database version records as JSON through RepositoryFS in a versions folder under
 * dbDataPath, keyed by their Int id; migrate only saves the given record.
 */
package ai.garrovio.backend.repositories.dbversion

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.tools.lifetime.Lifetime
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * File-system repository of database versions, stored in the [folderName] folder.
 */
class DBVersionsRepositoryFS : RepositoryFS<Int, DBVersionInfo>, DBVersionsRepository {
    companion object {
        const val folderName = "versions"
    }

    constructor(
        dbDataPath: Path,
        lifetime: Lifetime,
        serializer: Json,
    ) : super(lifetime, Path(dbDataPath, "versions"), serializer, DBVersionInfo.serializer())

    protected override fun Int.toInteger(): Int = this

    /**
     * With no saved versions this returns DBVersionInfo.empty; saved ids 1, 3 and 2 yield the
     * record with id 3.
     */
    override suspend fun getCurrentVersion(): DBVersionInfo =
        this.getAll().maxByOrNull { it.id } ?: DBVersionInfo.empty


    override suspend fun migrate(version: DBVersionInfo) {
        this.save(version)
    }
}
