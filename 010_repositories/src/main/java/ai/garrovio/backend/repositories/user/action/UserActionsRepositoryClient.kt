/*
 * Implements UserActionsRepository over HTTP through the inherited RepositoryClient helpers,
 * turning empty responses on list reads into empty lists.
 */
package ai.garrovio.backend.repositories.user.action

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.RepositoryClient
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class UserActionsRepositoryClient(client: HttpClient) :
    RepositoryClient<UserActionInfo>(client, typeOf<UserActionInfo>()), UserActionsRepository {

    /**
     * EmptyResponseException is caught and mapped to an empty list, so callers never see it.
     */
    override suspend fun getAll(): List<UserActionInfo> = try {
        callGetList("getAll")
    } catch (ignored: EmptyResponseException) { emptyList() }

    /**
     * Exceptions from callPostOrThrow are not caught here.
     */
    override suspend fun createAction(actionType: UserActionType, actionInfo: String): Unit = callPostOrThrow(
        path = "createAction",
        body = UserActionDTO(
            actionType,
            actionInfo
        )
    )

    override suspend fun getActions(type: UserActionType): List<UserActionInfo> = try {
        // The enum constant's declared name becomes the final path segment.
        callGetList("getActions/${type.name}")
    } catch (ignored: EmptyResponseException) { emptyList() }
}
