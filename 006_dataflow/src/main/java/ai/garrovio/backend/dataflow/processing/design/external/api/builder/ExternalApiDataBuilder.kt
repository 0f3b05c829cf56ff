/*
 * Declares how a builder prepares the data for one external-calls node, given the run state, the
 * query manager, an update mode and a collector of row events.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.types.api.external.UpdateMode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Because T is contravariant, a builder for a general node type can also serve its subtypes, and a
 * null result means no bundle is produced.
 */
interface ExternalApiDataBuilder<in T : DeclaredExternalCallsNode> {
    suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: T,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>
    ): ExternalApiDataBundle?
}
