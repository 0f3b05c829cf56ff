/*
 * Exposes prompts through the generic remote-aware provider, which holds the file-system
 * repository and the remote client and receives the sync server sentinel. The class only fixes the
 * prompt types.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId

class PromptsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: PromptsRepositoryFS,
    remoteRepository: PromptsRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<PromptId, PromptDescriptor, PromptsRepository>(
    syncServerSentinel = syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository,
), PromptsRepository
