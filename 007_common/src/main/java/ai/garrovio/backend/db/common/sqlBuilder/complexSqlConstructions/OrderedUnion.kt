package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOrder
import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * SQL Query to select columns from table and form them into several select queries, each ordered by given columns,
 * combined via UNION ALL
 *
 * @param sourceTable Table from which columns are selected.
 * @param aggregated Column lists, one per union component
 * @param oldColumns Columns selected in every component. Also they are used in GROUP BY
 * @param orderBy Columns by which each component is ordered
 * @param isDraft flag which shows if draft metadata should be added
 * @param addTotals flag which shows if a totals component is added after each component when oldColumns is not empty
 * @param insertColumns Columns into which union will be inserted
 */

class OrderedUnion(
    val sourceTable: Table,
    private val aggregated: List<List<Expression>>,
    private val oldColumns: List<Expression>,
    private val orderBy: Collection<OrderByExpr>,
    private val isDraft: Boolean = false,
    private val addTotals: Boolean = false,
    insertColumns: List<Column>
) : Query(insertColumns) {

    override fun appendSQL(queryBuilder: QueryBuilder) {
        queryBuilder {
            appendWithStatements(this)

            +"SELECT "
            if (isDraft) {
                addDefaultMetaValues()
                +systemRowNumberFunctionWithOrder()
                +", "
            }
            +(0..<oldColumns.size + aggregated.first().size).map { "UnionCol${it}" }.joinToString()

            +" FROM ("
            aggregated.forEachIndexed { index, newCol ->
                if (index > 0) +" UNION ALL "

                +"(SELECT "
                +(0..<oldColumns.size + aggregated.first().size).map { "UnionCol${it}" }.joinToString()
                +", $index as unionId"
                +", ROW_NUMBER() OVER (ORDER BY 1) AS unionRowId FROM (SELECT "
                (oldColumns + newCol).forEachIndexed { i, col ->
                    if (i > 0) +", "
                    +col
                    +" AS UnionCol${i}"
                }
                +" FROM "
                sourceTable.describe(this)
                if (oldColumns.isNotEmpty()) {
                    +" GROUP BY "
                    oldColumns.appendTo { +it }
                }
                +OrderByQuery(
                    orderBy
                )
                +") as \""
                +sourceTable.tablePath
                +"_union_${index}th_component\""
                +")"
                if (addTotals && oldColumns.isNotEmpty()) {
                    +" UNION ALL "
                    +"(SELECT "
                    +(0..<oldColumns.size + aggregated.first().size).map { "UnionCol${it}" }.joinToString()
                    +", $index as unionId"
                    // Int.MAX_VALUE places the totals row after the component rows
                    +", 2147483647 AS unionRowId FROM (SELECT "
                    (oldColumns.map { Cast(Null, it.let { it as? Column }?.columnType?.type ?: PrimitiveType.default) } + newCol)
                        .forEachIndexed { i, col ->
                            if (i > 0) +", "
                            +col
                            +" AS UnionCol${i}"
                        }
                    +" FROM "
                    sourceTable.describe(this)
                    +") as \""
                    +sourceTable.tablePath
                    +"_union_${index}th_component_totals\""
                    +")"
                }
            }
            +") as \""
            +sourceTable.tablePath
            +"_unordered_union\" "
            if (isDraft) {
                +" ORDER BY unionRowId, unionId"
            }

        }
    }
}
