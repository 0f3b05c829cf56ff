/*
 * Defines repository operations keyed by an item id: nullable lookup, permission reading and
 * updating, and deletion.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions

interface IdRepository<ID: Any, ITEM: Info<ID>>: Repository<ITEM> {
    /**
     * Returns null for unknown ids; get wraps this, throwing IllegalArgumentException with the id.
     */
    suspend fun getOrNull(id: ID): ITEM?
    suspend fun get(id: ID): ITEM = requireNotNull(getOrNull(id)) { "${javaClass.simpleName} id=${id} was not found" }
    suspend fun getUiPermissionsOrNull(id: ID): UiPermissions?
    suspend fun updatePermissions(id: ID, permissionsDelta: PermissionsDelta): UiPermissions
    suspend fun delete(id: ID)
}
