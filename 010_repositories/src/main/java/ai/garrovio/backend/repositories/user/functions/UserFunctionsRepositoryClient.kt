/*
 * Talks to a user-function repository over HTTP by building on IdRepositoryClient. Each method
 * names an endpoint path and hands it to a call helper inherited from that base class.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.types.identifiers.UserFunctionId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class UserFunctionsRepositoryClient(client: HttpClient) :
    IdRepositoryClient<UserFunctionId, UserFunctionInfo>(
        client,
        typeOf<UserFunctionInfo>()
    ), UserFunctionsRepository {

    // An empty response yields an empty list
    override suspend fun getAll(): List<UserFunctionInfo> = callGetList("getAll")

    /**
     * Sends the body to the "create" path and returns the UserFunctionId that the helper produces.
     */
    override suspend fun create(body: UserFunctionWithBody): UserFunctionId = callPostOrThrow("create", body)

    // An empty response yields null
    override suspend fun getOrNull(id: UserFunctionId): UserFunctionInfo? =
        callNullableGetOrThrow("getOrNull/" + id.toStr())

    /**
     * The result is appended to "getOrNull/" to form that request's path.
     */
    override fun UserFunctionId.toStr(): String = id.toString()
}
