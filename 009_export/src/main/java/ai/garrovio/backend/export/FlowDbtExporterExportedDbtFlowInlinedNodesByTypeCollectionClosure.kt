/*
 * A predicate that is true only for DeclaredDatabaseSourceNode instances; null and any other value
 * give false.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode

object FlowDbtExporterExportedDbtFlowInlinedNodesByTypeCollectionClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean =
        it is DeclaredDatabaseSourceNode
}
