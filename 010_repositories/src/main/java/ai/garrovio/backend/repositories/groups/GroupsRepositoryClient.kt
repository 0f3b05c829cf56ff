/*
 * Group lookups and membership changes go out as HTTP calls through the inherited
 * IdRepositoryClient helpers, each path naming the operation and then its arguments. Reads turn an
 * EmptyResponseException into an empty list or null instead of passing it on.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.auth.GroupInfo
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLParameter
import kotlin.reflect.typeOf

@Suppress("CompanionObjectInExtension")
class GroupsRepositoryClient(
    client: HttpClient,
) : IdRepositoryClient<String, GroupInfo>(
    client = client,
    itemType = typeOf<GroupInfo>(),
), GroupsRepository {
    override suspend fun getAll(): List<GroupInfo> =
        try {
            callGetList("getAll")
        } catch (ex: EmptyResponseException) {
            emptyList()
        }

    override suspend fun getOrNull(id: String): GroupInfo? =
        try {
            // toStr returns the id unchanged, so it goes into the path exactly as given.
            callNullableGetOrThrow<GroupInfo>("getOrNull/${id.toStr()}")
        } catch (ex: EmptyResponseException) {
            null
        }

    override suspend fun findGroupByName(groupNameStart: String): List<GroupInfo> =
        try {
            // The name prefix is URL-encoded so that spaces or slashes stay inside one path
            // segment.
            callGetList("findGroupByName/${groupNameStart.encodeURLParameter()}")
        } catch (ex: EmptyResponseException) {
            emptyList()
        }

    override suspend fun addUserIntoGroup(
        userId: String,
        groupId: String,
    ) {
        // No request body is sent; both ids travel only in the path.
        callPostOrThrow<Unit, Unit>("addUserIntoGroup/$userId/$groupId", null)
    }

    override suspend fun removeUserFromGroup(
        userId: String,
        groupId: String,
    ) {
        callDeleteOrThrow("removeUserFromGroup/$userId/$groupId")
    }

    override fun String.toStr(): String = this
}
