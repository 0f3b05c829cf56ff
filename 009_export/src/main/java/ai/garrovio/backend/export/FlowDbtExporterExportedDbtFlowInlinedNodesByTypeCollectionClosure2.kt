/*
 * A predicate that is true only for DeclaredDatabaseDestinationNode instances; null and any other
 * value give false.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode

object FlowDbtExporterExportedDbtFlowInlinedNodesByTypeCollectionClosure2 : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean =
        it is DeclaredDatabaseDestinationNode
}
