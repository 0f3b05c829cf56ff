package ai.garrovio.backend.repositories.user.action

import ai.garrovio.backend.repositories.Repository
import ai.garrovio.tools.serializer.LocalDateTimeSerializer
import ai.garrovio.types.api.Info
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** What a user's action was: the steps of moving the local repositories to the sync server. */
@Serializable
enum class UserActionType { MigrationStart, MigrationStep, MigrationError, MigrationDone }

/** An action of the user [userId], kept for the record, with its details in [actionInfo]. */
@Serializable
data class UserActionInfo(
    override val id: Int,
    val userId: String,
    @Serializable(with = LocalDateTimeSerializer::class)
    val createdAt: LocalDateTime,
    val actionType: UserActionType,
    val actionInfo: String,
) : Info<Int> {
    override fun withId(id: Int): UserActionInfo = copy(id = id)
}

/** An action sent to the sync server, which adds the user and the time. */
@Serializable
data class UserActionDTO(
    val actionType: UserActionType,
    val actionInfo: String,
)

/** The actions of the current user. */
interface UserActionsRepository : Repository<UserActionInfo> {
    suspend fun createAction(type: UserActionType, message: String = "")
    suspend fun getActions(type: UserActionType): List<UserActionInfo>
}
