/*
 * Implements GroupsRepository without any storage: getAll, getOrNull and findGroupByName return an
 * empty list or null, and every other call logs an error and otherwise does nothing. No state is
 * kept, so calls can come in any order and nothing passed in is ever read back.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.api.auth.User

import io.github.oshai.kotlinlogging.KotlinLogging

class GroupsRepositoryStub : GroupsRepository {
    override suspend fun getAll(): List<GroupInfo> = emptyList()

    override suspend fun getOrNull(id: String): GroupInfo? = null

    override suspend fun findGroupByName(groupNameStart: String) = emptyList<GroupInfo>()

    override suspend fun addUserIntoGroup(userId: String, groupId: String) {
        logger.error { "addUserIntoGroup was called on stub" }
    }

    override suspend fun removeUserFromGroup(userId: String, groupId: String) {
        logger.error { "removeUserFromGroup was called on stub" }
    }

    override suspend fun deleteAll() {
        logger.error { "deleteAll was called on stub" }
    }

    override suspend fun delete(id: String) {
        logger.error { "delete was called on stub" }
    }

    override suspend fun getUiPermissionsOrNull(id: String): UiPermissions? {
        logger.error { "getUiPermissionsOrNull was called on stub" }
        return null
    }

    /**
     * The id and delta are ignored; each call returns a newly built UiPermissions holding
     * User.empty and two empty lists, never null.
     */
    override suspend fun updatePermissions(id: String, permissionsDelta: PermissionsDelta): UiPermissions {
        logger.error { "updatePermissions was called on stub" }
        return UiPermissions(
            User.empty,
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Logger shared by all instances; the empty lambda lets KotlinLogging name it after the
     * enclosing class.
     */
    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
