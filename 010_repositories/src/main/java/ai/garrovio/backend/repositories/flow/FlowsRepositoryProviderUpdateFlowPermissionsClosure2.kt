/*
 * Captures a flow id and a permissions delta; when invoked, it applies the delta through the
 * repository and returns the resulting UI permissions.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.FlowId

/** Service call that applies [permissionsDelta] to the permissions of [flowId]. */
internal class FlowsRepositoryProviderUpdateFlowPermissionsClosure2(
    private val flowId: FlowId,
    private val permissionsDelta: PermissionsDelta,
) : suspend (FlowsRepository) -> UiPermissions {
    /**
     * Nothing is cached, so each invocation calls the repository again.
     */
    override suspend fun invoke(repository: FlowsRepository): UiPermissions =
        repository.updateFlowPermissions(flowId, permissionsDelta)
}
