/*
 * Id-keyed repository contract where each call takes the caller's principals; get and
 * mergePermissions are built from getOrNull, update and withPermissions.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.mergePermissions

interface IdRepositoryWithPermissions<ID: Any, ITEM: InfoWithPermissions<ID>>: RepositoryWithPermissions<ID, ITEM> {
    fun getOrNull(id: ID, principals: Set<String>): Result<ITEM?>
    /**
     * A null result makes requireNotNull throw IllegalArgumentException here, since map does not
     * catch it.
     */
    fun get(id: ID, principals: Set<String>): Result<ITEM> = getOrNull(id, principals).map { requireNotNull(it) { "${javaClass.simpleName} id=${id} was not found" } }
    fun delete(id: ID, principals: Set<String>): Result<ITEM>
    fun update(id: ID, item: ITEM, principals: Set<String>): Result<ITEM>

    /**
     * Merges the delta into the item's permissions, then saves the rebuilt item through update.
     */
    fun mergePermissions(id: ID, item: ITEM, permissionsDelta: PermissionsDelta, principals: Set<String>): Result<ITEM>
        = update(id, withPermissions(item, item.mergePermissions(permissionsDelta)), principals)
    fun withPermissions(item: ITEM, permissions: Permissions): ITEM
}
