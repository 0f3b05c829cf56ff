/*
 * Builds join descriptions between column sets and finds the base tables that a column set refers
 * to. Each join helper runs its first lambda against the receiver and its second against the other
 * table, then passes that single pair to join with a fixed JoinKind. targetTables recurses through
 * aliases, query aliases and joins until it reaches Table instances.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.core.graph.introspection.kind.enums.JoinKind

/**
 * The pair from onColumn and otherColumn is the only join condition handed to join.
 */
fun ColumnSet.innerJoin(
    otherTable: ColumnSet,
    onColumn: ColumnSet.() -> Expression,
    otherColumn: ColumnSet.() -> Expression,
): Join = join(otherTable, JoinKind.INNER, arrayOf(onColumn(this) to otherColumn(otherTable)))

fun ColumnSet.leftJoin(
    otherTable: ColumnSet,
    onColumn: ColumnSet.() -> Expression,
    otherColumn: ColumnSet.() -> Expression,
): Join = join(otherTable, JoinKind.LEFT, arrayOf(onColumn(this) to otherColumn(otherTable)))

fun ColumnSet.rightJoin(
    otherTable: ColumnSet,
    onColumn: ColumnSet.() -> Expression,
    otherColumn: ColumnSet.() -> Expression,
): Join = join(otherTable, JoinKind.RIGHT, arrayOf(onColumn(this) to otherColumn(otherTable)))

fun ColumnSet.fullJoin(
    otherTable: ColumnSet,
    onColumn: ColumnSet.() -> Expression,
    otherColumn: ColumnSet.() -> Expression,
): Join = join(otherTable, JoinKind.FULL, arrayOf(onColumn(this) to otherColumn(otherTable)))

fun ColumnSet.crossJoin(
    otherTable: ColumnSet,
    onColumn: ColumnSet.() -> Expression,
    otherColumn: ColumnSet.() -> Expression,
): Join = join(otherTable, JoinKind.CROSS, arrayOf(onColumn(this) to otherColumn(otherTable)))

/**
 * Order is kept, left table first, then each join part; e.g. joining table A with an alias of B
 * yields [A, B's delegate]. Any other ColumnSet kind throws IllegalStateException.
 */
internal fun ColumnSet.targetTables(): List<Table> = when (this) {
    is Alias -> listOf(this.delegate)
    is QueryAlias -> query.fieldSet.source.targetTables()
    is Table -> listOf(this)
    is Join -> table.targetTables() + joinParts.flatMap { it.joinPart.targetTables() }
    else -> error("No target provided for update")
}
