package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import java.net.URI

class JobRunsRepositoryClient(backendApiUri: URI) : IdRepositoryClient(backendApiUri), JobRunsRepository {

    // Posts the flow id and settings; failures surface as BackendException or EmptyResponseException.
    override suspend fun startJobRunByFlowId(flowId: FlowId, flowSettings: FlowSettings): JobRunDescriptor {
        val requestBody = FlowIdWithSettings(flowId, flowSettings.exactFlowSettings)
        return callPostOrThrow(::startJobRunByFlowId.name, requestBody)
    }
}
