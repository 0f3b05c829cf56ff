/*
 * Holds options for building table-creation SQL and derives the target table, schema and catalog
 * names from graph nodes; each withNode overload returns a renamed copy, or the same instance when
 * the node names no database target.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.SubflowNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

@Serializable
data class TableCreationConfig(
    val schemaToUse: String? = null,
    val catalogToUse: String? = null,
    val nameToUse: String? = null,
    val isDesignTime: Boolean = false,
    val createTableAsView: Boolean = false,
    val postponeCreationExecution: Boolean = false,
    val temporary: Boolean = false,
    val unloggedOrTransient: Boolean = false,
    val createOrReplace: Boolean = false,
    val useLogicalNames: Boolean = false,
    val connectorId: ConnectorId? = null,
    val generateCreationSql: Boolean = false,
    val permissions: Permissions? = null,
) {
    /**
     * A view only when createTableAsView is set; otherwise a table.
     */
    val tableType: TableType get() = if (createTableAsView) TableType.VIEW else TableType.TABLE

    /**
     * Only DeclaredMaterializedNode supplies names; any other node, or null, returns this
     * unchanged.
     */
    fun withNode(node: CompiledNode?) = if (node is DeclaredMaterializedNode) withNames(node.inDataSource) else this
    fun withNode(node: Node?): TableCreationConfig = when (node) {
        is SubflowNode -> withNames(node.inTableName, null, null)
        is DestinationNode -> {
            // Non-database destinations keep the current names.
            if (!node.connection.isDatabase) this else
            withNames(
                node.destinationTableName,
                node.destinationSchemaName,
                node.destinationCatalogName,
            )
        }

        else -> this
    }

    private fun withNames(dataSource: DatabaseDataSource) =
        withNames(dataSource.tableName, dataSource.schemaName, dataSource.catalogName)

    /**
     * All three names are replaced together, so a null clears an earlier value; other flags carry
     * over via copy.
     */
    private fun withNames(nameToUse: String?, schemaToUse: String?, catalogToUse: String?) =
        this.copy(schemaToUse = schemaToUse, catalogToUse = catalogToUse, nameToUse = nameToUse)
}
