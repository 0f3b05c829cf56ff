/*
 * Declares suspending group operations on an IdRepository of GroupInfo keyed by String: lookup by
 * name, which may return several groups, and membership changes.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.api.auth.GroupInfo

interface GroupsRepository : IdRepository<String, GroupInfo> {
  suspend fun findGroupByName(groupNameStart: String): List<GroupInfo>
  suspend fun addUserIntoGroup(userId: String, groupId: String)
  suspend fun removeUserFromGroup(userId: String, groupId: String)
}
