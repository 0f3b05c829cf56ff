package ai.garrovio.types.api.auth.domain

import ai.garrovio.types.api.auth.User
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val userId: String,
    val email: String,
    val name: String,
    /** The roles the sign-in service gives the user. */
    val roles: List<String> = emptyList(),
    val data: UserData = UserData(),
) {
    fun toUser(): User = User(id = userId, email = email, name = name)
}

/** What the sign-in service keeps about a user besides their name: the team they were put in. */
@Serializable
data class UserData(
    val teamId: String? = null,
) {
    val teamAssigned: Boolean get() = teamId != null
}
