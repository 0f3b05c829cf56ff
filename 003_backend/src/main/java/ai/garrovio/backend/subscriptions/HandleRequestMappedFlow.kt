/*
 * Presents a flow of batch progress states as a flow of result payloads by collecting upstream
 * through HandleRequestMappedCollector.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.SubscribeDesignRunExternalCallResultPayload
import ai.garrovio.types.api.flows.BatchTaskProgressState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each batch progress state into a [SubscribeDesignRunExternalCallResultPayload] message
 */
class HandleRequestMappedFlow(private val upstream: Flow<BatchTaskProgressState>) : Flow<SubscribeDesignRunExternalCallResultPayload> {
    /**
     * Nothing runs until collect is called; each call collects upstream again, and emissions pass
     * through in the caller's coroutine one by one.
     */
    override suspend fun collect(collector: FlowCollector<SubscribeDesignRunExternalCallResultPayload>) {
        upstream.collect(collector = HandleRequestMappedCollector(collector))
    }
}
