/*
 * Presents one user-function repository by handing the file-system repository, the HTTP client
 * repository and the sync-server sentinel to the remote-aware base provider.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.identifiers.UserFunctionId

internal class UserFunctionsRepositoryProvider(
	syncServerSentinel: SyncServerSentinel,
	localRepository: UserFunctionsRepositoryFS,
	remoteRepository: UserFunctionsRepositoryClient,
)
	: AppIdRepositoryRemoteAwareProvider<
	UserFunctionId,
	UserFunctionInfo,
	UserFunctionsRepository>(
	syncServerSentinel = syncServerSentinel,
	repoLocal = localRepository,
	repoRemote = remoteRepository,
),
	UserFunctionsRepository
{

	// create goes through the base provider's suspendServiceCall rather than straight to either
	// repository.
	override suspend fun create(body: UserFunctionWithBody): UserFunctionId =
		this.suspendServiceCall { create(body) }
}
