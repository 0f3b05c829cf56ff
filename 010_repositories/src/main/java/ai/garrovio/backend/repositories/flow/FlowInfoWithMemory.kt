/*
 * Pairs a flow with its graph memory, which may be absent and defaults to null.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.graph.flow.GraphMemory

data class FlowInfoWithMemory(val flow: FlowInfo, val memory: GraphMemory? = null)
