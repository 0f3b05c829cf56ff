/*
 * Maps id-based repository operations onto HTTP calls. Each method builds a request path from an
 * operation name and the id, then hands it to the base client's call helpers. Subclasses define
 * how an id becomes text.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import io.ktor.client.HttpClient
import kotlin.reflect.KType

abstract class IdRepositoryClient<ID : Any, ITEM : Info<ID>>(client: HttpClient, itemType: KType) :
    RepositoryClient<ITEM>(client, itemType),
    IdRepository<ID, ITEM> {

    override suspend fun delete(id: ID): Unit =
        callDeleteOrThrow("delete/${id.toStr()}")

    override suspend fun getUiPermissionsOrNull(id: ID): UiPermissions? =
        callNullableGetOrThrow("getUiPermissionsOrNull/${id.toStr()}")

    override suspend fun updatePermissions(id: ID, permissionsDelta: PermissionsDelta)
            : UiPermissions {
        return callPostOrThrow("updatePermissions/${id.toStr()}", permissionsDelta)
    }

    /**
     * The returned text is placed into request paths unchanged, so it must be valid within a URL
     * path.
     */
    protected abstract fun ID.toStr(): String
}
