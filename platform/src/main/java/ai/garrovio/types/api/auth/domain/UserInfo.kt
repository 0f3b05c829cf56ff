package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val userId: String,
    val email: String,
    val name: String,
)
