/*
 * Serves group lookups and membership changes through one GroupsRepository, handing a local stub,
 * a remote client and the SyncServerSentinel to the AppIdRepositoryRemoteAwareProvider base, keyed
 * by String with GroupInfo values. Each method forwards its arguments unchanged through
 * suspendServiceCall.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.GroupInfo

class GroupsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: GroupsRepositoryStub,
    remoteRepository: GroupsRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<String, GroupInfo, GroupsRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository
), GroupsRepository
{
	// The inner call resolves to the receiver that suspendServiceCall gives the block, not back to
	// this method.
	override suspend fun findGroupByName(groupNameStart: String): List<GroupInfo> = suspendServiceCall {
		findGroupByName(groupNameStart)
	}

	override suspend fun addUserIntoGroup(userId: String, groupId: String): Unit = suspendServiceCall {
		addUserIntoGroup(userId, groupId)
	}

	override suspend fun removeUserFromGroup(userId: String, groupId: String):Unit = suspendServiceCall {
		removeUserFromGroup(userId, groupId)
	}

}
