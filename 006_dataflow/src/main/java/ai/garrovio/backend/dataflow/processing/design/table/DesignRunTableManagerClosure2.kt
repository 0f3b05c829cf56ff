/*
 * Builds a timing message for getTableWithSchemaOrNull on a flow and node reference, but only when
 * invoked, so the string is created lazily.
 */
package ai.garrovio.backend.dataflow.processing.design.table

import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId

import kotlin.time.Duration

class DesignRunTableManagerClosure2(
    private val duration: Duration,
    private val flowId: FlowId,
    private val nodeReference: DeclaredNodeReference
) : Function0<Any> {
    override fun invoke(): Any = "getTableWithSchemaOrNull(${flowId.display()}, nodeReference=${nodeReference.display()}) took $duration"
}
