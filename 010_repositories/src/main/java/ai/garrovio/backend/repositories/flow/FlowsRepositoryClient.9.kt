package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.FlowId

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    // An empty response from the backend yields null instead of an error.
    override suspend fun getFlowUiPermissionsOrNull(flowId: FlowId): UiPermissions? =
        callNullableGetOrThrow<UiPermissions>("getFlowUiPermissionsOrNull/${flowId.id}")
}
