package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import io.ktor.client.call.body

@RegisterInstance(FlowGraphManager::class)
class FlowGraphManagerClient : Client(), FlowGraphManager {

    companion object : Logging, Tracer {}

    override suspend fun getFlowJobDescriptions(): List<FlowJobDescriptor> {
        val methodName = FlowGraphManagerClient::getFlowJobDescriptions.name

        // GET request; an empty response yields an empty list
        return callGetList(methodName)
    }

    override suspend fun subscribeFlowEvents(request: FlowEventSubRequest): FlowEventSubToken {
        val methodName = FlowGraphManagerClient::subscribeFlowEvents.name
        suspend fun subscribeFlowEvents() =
            executePost(methodName, body = request)?.body<FlowEventSubToken>() ?: throw EmptyResponseException("No response from $apiUri")
        return traceNonNullSuspend(methodName, ::subscribeFlowEvents)!!
    }

    override suspend fun unsubscribeFlowEvents(token: FlowEventSubToken) {
        val methodName = FlowGraphManagerClient::unsubscribeFlowEvents.name
        suspend fun unsubscribeFlowEvents() =
            actionLog("$methodName,${token}") {
                executePost(methodName, body = token)
                ""
            }
        unsubscribeFlowEvents()
    }

    override suspend fun setFlowJobInteractedState(interactedState: FlowJobInteractionState) {
        val methodName = FlowGraphManagerClient::setFlowJobInteractedState.name
        suspend fun setFlowJobInteractedState() =
            actionLog("$methodName,${interactedState.jobId}") {
                executePost(methodName, body = interactedState)
                ""
            }
        setFlowJobInteractedState()
    }

    override suspend fun getFlowJobInteractedState(jobIds: Set<FlowJobId>): Map<FlowJobId, Boolean> {
        val methodName = FlowGraphManagerClient::getFlowJobInteractedState.name
        suspend fun getFlowJobInteractedState() =
            executePost(methodName, body = jobIds)?.body<Map<FlowJobId, Boolean>>() ?: throw EmptyResponseException("No response from $apiUri")
        return traceNonNullSuspend(methodName, ::getFlowJobInteractedState)!!
    }
}
