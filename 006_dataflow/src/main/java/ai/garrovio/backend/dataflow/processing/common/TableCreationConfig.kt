/*
 * Derives the table creation settings for a compiled node from a base config. Persistence decides
 * whether the base schema and catalog are kept. The node's kind decides whether a view is created
 * and whether logical names are used. Every result is non-temporary and create-or-replace.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode

fun CompiledNode.createConfig(
    nodeIsPersistent: Boolean,
    systemTablesAsViews: Boolean,
    tableCreationConfig: TableCreationConfig
): TableCreationConfig {
    val isDestinationTable =
        (this is DeclaredDatabaseDestinationNode && this.dataSource.type == TableType.TABLE)
                || this is DeclaredChartNode

    val schemaToUse = if (!nodeIsPersistent) null else tableCreationConfig.schemaToUse
    val catalogToUse = if (!nodeIsPersistent) null else tableCreationConfig.catalogToUse

    // A view needs all five conditions. For example, a persistent chart node counts as a
    // destination table, so it gets a real table even when systemTablesAsViews is true. Any
    // non-persistent node also gets a table.
    val createTableAsView = systemTablesAsViews
            && nodeIsPersistent
            && !isDestinationTable
            && this !is DeclaredMaterializedNode
            && this !is DeclaredFileDestinationNode

    return tableCreationConfig.copy(
        schemaToUse = schemaToUse,
        catalogToUse = catalogToUse,
        createTableAsView = createTableAsView,
        temporary = false,
        useLogicalNames = this is DeclaredChartNode,
        createOrReplace = true,
    )
}
