package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowId

public class FlowJobsRepositoryClient :
    IdRepositoryClient(), FlowJobsRepository {

    /**
     * API: `getByFlowOrNull`
     *
     * Fetches the flow job of a single flow. Slow calls are logged and client
     * errors are mapped to backend exceptions; an empty response yields null.
     */
    public override suspend fun getByFlowOrNull(
        flowId: FlowId,
    ): FlowJobInfo? = callNullableGetOrThrow<FlowJobInfo>("getByFlowOrNull/${flowId.id}")
}
