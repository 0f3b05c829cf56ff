/*
 * Holds a version id and, once given a repository, asks it to make that version active and returns
 * the id the repository reports.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.types.identifiers.FlowVersionId

/** Service call that makes [flowVersionId] the active version. */
internal class FlowsRepositoryProviderMakeVersionActiveClosure2(
    private val flowVersionId: FlowVersionId,
) : suspend (FlowsRepository) -> FlowVersionId {
    override suspend fun invoke(repository: FlowsRepository): FlowVersionId =
        repository.makeVersionActive(flowVersionId)
}
