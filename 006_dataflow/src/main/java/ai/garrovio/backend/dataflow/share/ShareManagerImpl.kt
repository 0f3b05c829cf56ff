package ai.garrovio.backend.dataflow.share

import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.domain.UserInfo
import kotlinx.coroutines.withContext

internal class ShareManagerImpl(
    private val userManager: UserManager,
    private val shareClient: ResourceShareClient
) : ShareManager {

    /**
     * Devuelve el User con ese id; si es el usuario actual no consulta al servidor
     */
    override suspend fun getUserById(id: String): User? = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
        val loggedUser = userManager.getUser()
        val userFound = if (loggedUser != null && loggedUser.userId == id) {
            loggedUser.toUser()
        } else {
            shareClient.getUserById(id)
        }
        userFound
    }

    /**
     * Devuelve el UserInfo con ese email; si es el usuario actual no consulta al servidor
     */
    override suspend fun getUserByEmail(email: String): UserInfo? = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
        val loggedUser = userManager.getUser()
        val usertFound = if (loggedUser != null && loggedUser.email == email) {
            loggedUser
        } else {
            shareClient.getUserByEmail(email)
        }
        usertFound
    }
}
