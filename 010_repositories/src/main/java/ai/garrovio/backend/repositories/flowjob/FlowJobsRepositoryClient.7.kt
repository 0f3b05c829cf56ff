package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId
import io.ktor.client.engine.HttpClientEngine

public class FlowJobsRepositoryClient(
    clientEngineEngine: HttpClientEngine? = null,
) : IdRepositoryClient(
    clientEngineEngine = clientEngineEngine,
), FlowJobsRepository {

    // Sends a PUT for a flow job's API key and returns the updated job info,
    // throwing if the request fails or the response is empty.
    override suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo =
        callPutOrThrow<FlowJobInfo>("generateApiKey/${flowJobId.id}")
}
