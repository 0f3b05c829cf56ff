/*
 * Records which node ids are currently being processed: startProcessing adds an id,
 * finishProcessing removes it, and isProcessing reports whether it is still present.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class NodeProcessingStorage {
    /**
     * Because this is a set, repeated starts for one id do not stack, so a single finishProcessing
     * clears it.
     */
    private val processing = mutableSetOf<NodeId>()

    fun startProcessing(nodeId: NodeId) {
        logger.debug { "Start processing $nodeId" }
        processing.add(nodeId)
    }

    fun finishProcessing(nodeId: NodeId) {
        logger.debug { "Stop processing $nodeId" }
        // Finishing an id that was never started leaves the set unchanged.
        processing.remove(nodeId)
    }

    fun isProcessing(nodeId: NodeId): Boolean {
        return processing.contains(nodeId)
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
