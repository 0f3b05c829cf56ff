/*
 * Forwards group lookups and membership changes to GroupsRepository without checks or changes to
 * the results, so validation and handling of unknown or duplicate entries depend entirely on the
 * repository.
 */
package ai.garrovio.backend.dataflow.datamanagers.groups

import ai.garrovio.backend.repositories.groups.GroupsRepository
import ai.garrovio.types.api.auth.GroupInfo

class GroupsManager(private val groupsRepository: GroupsRepository) {

    /**
     * A null from the repository is returned to the caller unchanged.
     */
    suspend fun getOrNull(groupId: String): GroupInfo? = groupsRepository.getOrNull(groupId)

    suspend fun findGroupByName(groupNameStart: String): List<GroupInfo> =
        groupsRepository.findGroupByName(groupNameStart)

    suspend fun addUserIntoGroup(userId: String, groupId: String) {
        groupsRepository.addUserIntoGroup(userId, groupId)
    }

    suspend fun removeUserFromGroup(userId: String, groupId: String) {
        groupsRepository.removeUserFromGroup(userId, groupId)
    }

}
