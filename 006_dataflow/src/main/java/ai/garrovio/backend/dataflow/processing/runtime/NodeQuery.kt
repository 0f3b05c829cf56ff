/*
 * Bundles a compiled node with its optional query, its target table and the SQL statements that
 * create and drop that table.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.repositories.jobrun.CreatedTable
import ai.garrovio.core.graph.node.compiled.CompiledNode

data class NodeQuery(
    val node: CompiledNode,
    val query: Query?,
    val table: Table,
    val tableCreationSQL: List<String>,
    val tableDropSQL: List<String>
) {
    /**
     * Secondary constructor that unpacks a CreatedTable into the table and its creation and drop
     * SQL lists.
     */
    constructor(node: CompiledNode, query: Query?, table: CreatedTable) : this(
        node = node,
        query = query,
        table = table.table,
        tableCreationSQL = table.creationSql,
        tableDropSQL = table.dropSql
    )
}
