/*
 * Lists the columns that an unpivot node turns into rows, pairing each referenced name with its
 * source column. References that resolve to anything other than a Column are dropped, so the
 * result can be shorter than columnsToBecomeRows.
 */
package ai.garrovio.backend.dataflow.processing.expression

import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ColumnInfo
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode

fun unpivotNodeGetColumns(node: DeclaredUnpivotNode, sourceResolveTable: ResolveTable) =
    node.columnsToBecomeRows.mapNotNull { columnRef ->
        sourceResolveTable.getSourceColumn(columnRef.name)
            .let { if (it is Column) ColumnInfo(columnRef.name, it) else null }
    }
