/*
 * Turns compiled sort specifications into null-aware order expressions. A spec is silently dropped
 * when the table resolver cannot map its target column to a source column.
 */
@file:JvmName("OrderByExprKt")

package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.graph.declared.CompiledSortBy

fun Iterable<CompiledSortBy>.toOrderByExpr(resolveTable: ResolveTable): List<OrderByExpr> {
    return mapNotNull { sortBy ->
        resolveTable.getSourceColumn(sortBy.targetColumn.name)?.let { column ->
            OrderWithNull(NullableSortBy(column, sortBy.sortKind, sortBy.specialValuesLocation))
        }
    }
}
