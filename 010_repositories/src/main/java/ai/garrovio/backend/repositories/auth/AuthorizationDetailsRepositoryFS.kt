/*
 * Keeps authorization details as JSON records in an "authorization" folder under the data path and
 * serves them as the authorization store. insertOrUpdate clears the folder before saving, so a
 * login leaves a single record. getUser returns the profile of the first record read back, and
 * logout removes everything.
 */
package ai.garrovio.backend.repositories.auth

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.domain.UserInfo
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class AuthorizationDetailsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
) : RepositoryFS<String, AuthorizationDetailsInfo>(
    lifetime = lifetime,
    repositoryPath = Path(dbDataPath, folderName),
    serializer = serializer,
    kSerializer = AuthorizationDetailsInfo.serializer()
), AuthorizationStore {

    companion object {
        const val folderName = "authorization"
    }

    override suspend fun getUser(): UserInfo? =
        getAll().firstOrNull()?.userInfo

    override suspend fun insertOrUpdate(accessToken: String, refreshToken: String, userInfo: UserInfo) {
        // Deleting first means a new login replaces the previous user's tokens instead of sitting
        // next to them.
        deleteAll()
        save(
            AuthorizationDetailsInfo(
                userId = userInfo.userId,
                accessToken = accessToken,
                refreshToken = refreshToken,
                userInfo = userInfo
            )
        )
    }

    override suspend fun logout() {
        deleteAll()
    }

    /**
     * Every string key converts to 0 here, whatever its text.
     */
    override fun String.toInteger(): Int = 0;
}
