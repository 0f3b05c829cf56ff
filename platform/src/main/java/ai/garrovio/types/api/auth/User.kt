package ai.garrovio.types.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user as others see them: owner of an item, or a member it is shared with. */
@Serializable
@SerialName("user")
data class User(
    val id: String,
    val email: String,
    val name: String,
) : Role {
    companion object {
        /** Stands for an owner who could not be found. */
        val empty = User(id = "", email = "", name = "")
    }
}
