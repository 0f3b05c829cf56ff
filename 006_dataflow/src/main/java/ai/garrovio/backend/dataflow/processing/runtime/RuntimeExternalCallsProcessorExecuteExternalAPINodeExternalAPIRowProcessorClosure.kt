/*
 * Wraps an ExternalNodeClient as a suspend function that returns the string from
 * executeApiRequest. Failures pass to the caller unchanged because nothing here catches them.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.core.graph.node.api.ExternalApiRequest

internal class RuntimeExternalCallsProcessorExecuteExternalAPINodeExternalAPIRowProcessorClosure(private val receiver: ExternalNodeClient) :
    suspend (ExternalApiRequest) -> String {

    override suspend fun invoke(apiRequest: ExternalApiRequest): String =
        receiver.executeApiRequest(apiRequest)
}
