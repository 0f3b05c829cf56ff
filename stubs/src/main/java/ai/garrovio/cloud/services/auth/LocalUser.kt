// Stands in for the FusionAuth user directory: the one user it knows is the local user, the account
// of this machine that the embedded app works as.
package ai.garrovio.cloud.services.auth

import ai.garrovio.types.api.auth.domain.UserData
import ai.garrovio.types.api.auth.domain.UserInfo

/** The local user, and the team the application has put them in. */
object LocalUser {
    /** The role the sign-in service gives users allowed into the application. */
    const val APPROVED_ROLE = "user"

    private val name: String = System.getProperty("user.name").orEmpty().ifBlank { "local" }

    @Volatile
    var info: UserInfo = UserInfo(userId = "local-$name", email = "", name = name, roles = listOf(APPROVED_ROLE))
        private set

    fun isLocal(userId: String): Boolean = userId == info.userId

    fun assignTeam(teamId: String) {
        info = info.copy(data = UserData(teamId = teamId))
    }
}
