/*
 * Collects the introspection objects of the node kinds into one read-only map from each object's
 * typeId to the object, so that a kind can be found from its id string; the map is built once, on
 * first use, and that same instance is returned afterwards.
 */
package ai.garrovio.graph.introspection.base

import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.graph.nodes.APISearchNodeIntrospection
import ai.garrovio.graph.nodes.APITableNodeIntrospection
import ai.garrovio.graph.nodes.AddExpressionFieldNodeIntrospection
import ai.garrovio.graph.nodes.ChangeTypeNodeIntrospection
import ai.garrovio.graph.nodes.ChartNodeIntrospection
import ai.garrovio.graph.nodes.DestinationNodeIntrospection
import ai.garrovio.graph.nodes.EditableSourceNodeIntrospection
import ai.garrovio.graph.nodes.EnrichmentNodeIntrospection
import ai.garrovio.graph.nodes.ExternalAPINodeIntrospection
import ai.garrovio.graph.nodes.FilterNodeIntrospection
import ai.garrovio.graph.nodes.GroupByNodeIntrospection
import ai.garrovio.graph.nodes.GroupNodeIntrospection
import ai.garrovio.graph.nodes.JoinNodeIntrospection
import ai.garrovio.graph.nodes.MagicColumnNodeIntrospection
import ai.garrovio.graph.nodes.MagicTransformNodeIntrospection
import ai.garrovio.graph.nodes.NativeSQLNodeIntrospection
import ai.garrovio.graph.nodes.NestArrayNodeIntrospection
import ai.garrovio.graph.nodes.NestObjectNodeIntrospection
import ai.garrovio.graph.nodes.PivotNodeIntrospection
import ai.garrovio.graph.nodes.RemoveDuplicatesNodeIntrospection
import ai.garrovio.graph.nodes.SliceFieldsNodeIntrospection
import ai.garrovio.graph.nodes.SortNodeIntrospection
import ai.garrovio.graph.nodes.SourceNodeIntrospection
import ai.garrovio.graph.nodes.StandardizeNodeIntrospection
import ai.garrovio.graph.nodes.SubflowDestinationNodeIntrospection
import ai.garrovio.graph.nodes.SubflowNodeIntrospection
import ai.garrovio.graph.nodes.SubflowSourceNodeIntrospection
import ai.garrovio.graph.nodes.UnionNodeIntrospection
import ai.garrovio.graph.nodes.UnnestNodeIntrospection
import ai.garrovio.graph.nodes.UnpivotNodeIntrospection
import ai.garrovio.graph.nodes.WindowExpressionNodeIntrospection

/** Every node kind, by type id. */
object IntrospectionRoot {
    /**
     * Being lazy, the list is read only when nodes is first accessed, and each object it names is
     * initialised by then at the latest; the default lazy mode synchronizes that first access, so
     * concurrent first reads build the map once. Looking up a typeId that none of the objects has
     * gives null.
     */
    val nodes: Map<String, NodeIntrospectionBase<*>> by lazy {
        // The element type is given as NodeIntrospectionBase<*> so that objects of different node
        // classes share one list; associateBy keeps the last object for a repeated typeId, so a
        // kind added under an id already used replaces the earlier one in the map.
        listOf<NodeIntrospectionBase<*>>(
            SourceNodeIntrospection, EditableSourceNodeIntrospection, SubflowSourceNodeIntrospection,
            FilterNodeIntrospection, AddExpressionFieldNodeIntrospection, ChangeTypeNodeIntrospection,
            GroupByNodeIntrospection, SortNodeIntrospection, JoinNodeIntrospection, UnionNodeIntrospection,
            SliceFieldsNodeIntrospection, RemoveDuplicatesNodeIntrospection, StandardizeNodeIntrospection,
            PivotNodeIntrospection, UnpivotNodeIntrospection, NestArrayNodeIntrospection, NestObjectNodeIntrospection,
            UnnestNodeIntrospection, WindowExpressionNodeIntrospection, NativeSQLNodeIntrospection,
            SubflowNodeIntrospection, SubflowDestinationNodeIntrospection, DestinationNodeIntrospection,
            ChartNodeIntrospection, GroupNodeIntrospection,
            MagicColumnNodeIntrospection, MagicTransformNodeIntrospection, EnrichmentNodeIntrospection,
            APISearchNodeIntrospection, ExternalAPINodeIntrospection, APITableNodeIntrospection,
        ).associateBy { it.typeId }
    }
}
