/*
 * Builds the SQL for a full outer join of two column sets, using either the dialect's native FULL
 * JOIN or an emulation. The emulation unions three SELECTs: matched pairs from an INNER JOIN, rows
 * of the first set that have no match padded with trailing NULLs, and rows of the second set that
 * have no match padded with leading NULLs. The native path goes through the join, slice and
 * selectAll builder and, for drafts, puts matched rows first. Both paths end with addLimit.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.AndOp
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ColumnSet
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.append
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.one
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.backend.db.common.sqlBuilder.zero
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.SortKind

class FullJoin(
    private val table: ColumnSet,
    private val otherTable: ColumnSet,
    private val joinColumns: List<Pair<Expression, Expression>>,
    private val destinationColumns: List<Expression> = listOf(),
    private val isDraft: Boolean = false,
    insertColumns: List<Column>,
) : Query(generateResultTable(insertColumns)) {
    /**
     * Columns of each side after filterOutIdMetaColumns; their order fixes the column positions
     * that all three union branches share.
     */
    private val columnList = table.filterOutIdMetaColumns()
    private val otherColumnList = otherTable.filterOutIdMetaColumns()

    /**
     * These counts are the number of NULLs that stand in for the absent side in the unmatched
     * branches.
     */
    private val tableSize = columnList.size
    private val otherTableSize = otherColumnList.size

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)

        if (!queryBuilder.db.dialect.supportsFullJoin) {
            // FULL JOIN emulated as INNER JOIN plus the unmatched rows of each side
            var j = 0
            +"(("
            +"SELECT "
            // In draft mode every union branch calls addDefaultMetaValues, so the three branches
            // keep equal column counts.
            if (isDraft) addDefaultMetaValues()
            (columnList + otherColumnList).appendTo { column ->
                +db.fullIdentity(column)
                +(" AS COL" + j++)
            }
            +" FROM "
            table.describe(queryBuilder)
            +" INNER JOIN "
            otherTable.describe(queryBuilder)
            +" ON "
            joinColumns.appendTo(" AND ") {
                append(it.first, " = ", it.second)
            }
            +") UNION ALL ("
            +"SELECT "
            if (isDraft) addDefaultMetaValues()
            // UNION ALL takes column names from the first branch, so only that branch carries COLn
            // aliases. For example, a first set with columns a and b and a second set with three
            // columns gives "a, b, NULL, NULL, NULL" here.
            columnList.appendTo { +db.fullIdentity(it) }
            +", NULL".repeat(otherTableSize)
            +" FROM "
            table.describe(queryBuilder)
            +" WHERE NOT EXISTS"
            +" (SELECT * FROM "
            // The inner WHERE refers to both sides, which ties the NOT EXISTS to the current outer
            // row. A row whose join key is NULL never matches, so it lands in this branch.
            otherTable.describe(queryBuilder)
            +" WHERE "
            joinColumns.appendTo(" AND ") {
                append(it.first, " = ", it.second)
            }
            +")"
            +") UNION ALL ("
            +"SELECT "
            if (isDraft) addDefaultMetaValues()
            +"NULL, ".repeat(tableSize)
            otherColumnList.appendTo { +db.fullIdentity(it) }
            +" FROM "
            otherTable.describe(queryBuilder)
            +" WHERE NOT EXISTS"
            +" (SELECT * FROM "
            table.describe(queryBuilder)
            +" WHERE "
            joinColumns.appendTo(" AND ") {
                append(it.first, " = ", it.second)
            }
            +")"
            +")"
            +")"
        } else {
            val query = table
                .join(otherTable, joinKind = JoinKind.FULL, joinColumns = joinColumns.toTypedArray())
                .slice(destinationColumns)
                .selectAll()

            if (isDraft) {
                // The CASE yields 0 when every join expression on both sides is non-null and 1
                // otherwise, so matched rows sort first. For example, a row whose right-side key
                // is NULL gets 1.
                query
                    .orderBy(
                        OrderWithoutNull(
                            CaseWhenElse(
                                listOf(
                                    AndOp(
                                        joinColumns
                                            .flatMap { listOf(it.first, it.second) }
                                            .map { IsNotNullOp(it) }
                                    ) to zero
                                ),
                                one
                            ), SortKind.ASC
                        )
                    ) as Query
            } else {
                query  as Query
            }.appendSQL(queryBuilder)
        }

        // The limit is appended after the whole statement, which in the emulated path means after
        // the union's closing parenthesis.
        addLimit(this)
    }
}
