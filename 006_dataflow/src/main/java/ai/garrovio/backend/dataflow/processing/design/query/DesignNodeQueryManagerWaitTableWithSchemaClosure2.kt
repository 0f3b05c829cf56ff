/*
 * Suspending flow body that polls until the referenced node is no longer processing, then emits a
 * single true as a readiness signal. WaitTableWithSchemaFlow consumes that signal and turns it
 * into a table schema fetch.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class DesignNodeQueryManagerWaitTableWithSchemaClosure2(
    private val nodeReference: DeclaredNodeReference,
    private val nodeProcessingStorage: NodeProcessingStorage,
) : suspend (FlowCollector<Boolean>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Boolean>) {
        val nodeId = nodeReference.nodeId

        // The check repeats after each delay, and emission happens only once isProcessing returns
        // false; if it is already false, the body emits at once.
        while (nodeProcessingStorage.isProcessing(nodeId)) {
            DesignNodeQueryManager.logger.warn { "Wait node in processing: $nodeId" }
            delay(GarrovioDesignRunTimeouts.DESIGN_WAIT_SCHEMA_DELAY)
        }

        collector.emit(true)
    }
}
