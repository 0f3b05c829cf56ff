/*
 * Predicate that returns true only for a NodeWithDestination, whatever its type argument; null and
 * other values give false.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.nodes.base.NodeWithDestination

object RuntimeDataImporterImportLocalFilesToExternalDBInlinedGetNodesByTypeClosure : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is NodeWithDestination<*>
    }

}
