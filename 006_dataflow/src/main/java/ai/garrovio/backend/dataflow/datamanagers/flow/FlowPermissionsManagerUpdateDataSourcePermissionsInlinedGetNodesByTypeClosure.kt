/*
 * Predicate accepting a value only if it is a SourceNode; null yields false.
 */
package ai.garrovio.backend.dataflow.datamanagers.flow

import ai.garrovio.graph.nodes.SourceNode

object FlowPermissionsManagerUpdateDataSourcePermissionsInlinedGetNodesByTypeClosure : Function1<Any?, Boolean> {
    override fun invoke(it: Any?): Boolean {
        return it is SourceNode
    }
}
