/*
 * Builds a query that removes, or in draft mode flags, rows that repeat the values of the checked
 * columns. CTE1 numbers the source rows into ORIGINAL_ORDER. CTE2 numbers the rows within each
 * group of equal checked values into DUPLICATE_COUNT, and appendSQL selects from CTE2 in the
 * original order.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table

class RemoveDuplicatesQuery(
    val columns: List<Column>,
    val sourceTable: Table,
    private val fieldToCheck: List<Column>,
    private val isDraft: Boolean = false,
    insertColumns: List<Column>
): Query(insertColumns) {

    init {
        // CTE2 reads from CTE1 by name, so CTE1 must be listed first.
        with(listOf(
            {
                +"CTE1 ("
                columns.forEach {
                    /** The CTE column list uses unqualified identifiers */
                    append("${db.identity(it)}, ")
                }
                +quoteIdentifier("ORIGINAL_ORDER")
                +") as (SELECT "
                columns.forEach {
                    // CTE1 reads straight from the source table, so it selects full identities,
                    // while CTE2 reads from CTE1 and uses bare ones.
                    append("${db.fullIdentity(it)}, ")
                }
                +"ROW_NUMBER() OVER (ORDER BY 1) AS ${quoteIdentifier("ORIGINAL_ORDER")} FROM "
                sourceTable.describe(this)
                +")"
            },
            {
                +"CTE2 ("
                columns.forEach {
                    /** The CTE column list uses unqualified identifiers */
                    append("${db.identity(it)}, ")
                }
                +quoteIdentifier("ORIGINAL_ORDER")
                +", "
                +quoteIdentifier("DUPLICATE_COUNT")
                +") as (SELECT "
                columns.forEach {
                    append("${db.identity(it)}, ")
                }
                +quoteIdentifier("ORIGINAL_ORDER")
                +", "
                // With no checked columns every row gets count 1 and nothing is removed. With
                // checked columns A and B, three rows sharing both values get 1, 2 and 3, ordered
                // by SYSTEM_ROW_ID in draft mode.
                if (fieldToCheck.isEmpty()) {
                    +"1"
                } else {
                    +"ROW_NUMBER() OVER(PARTITION BY ${fieldToCheck.joinToString(", ") { db.identity(it) }} ORDER BY ${if (isDraft) quoteIdentifier("SYSTEM_ROW_ID") else 1} )"
                }
                +" AS ${quoteIdentifier("DUPLICATE_COUNT")} FROM CTE1"
                +")"
            }
        ))
    }

    override fun appendSQL(queryBuilder: QueryBuilder) {
        queryBuilder {
            appendWithStatements(this)
            +" SELECT "
            // Draft mode keeps every row and flags the repeated ones as deleted
            if (isDraft){
                // Each meta column gets its default value, except IS_ROW_DELETED, which is true
                // for every row after the first in its group.
                MetaColumnUtils.defaultValues().zip(MetaColumnUtils.metaColumns).forEach { (value, columnPairs) ->
                    if (columnPairs.first == "IS_ROW_DELETED") {
                        +(quoteIdentifier("DUPLICATE_COUNT") + " > 1")
                    } else {
                        +value
                    }
                    +", "
                }
            }
            // Output columns are renamed by position, so columns A and B come out as COL0 and
            // COL1.
            append(columns.mapIndexed { index, column -> "${db.identity(column)} as COL$index" }
                .joinToString(", "))
            +" FROM CTE2"
            if (!isDraft){
                +" WHERE ${quoteIdentifier("DUPLICATE_COUNT")} = 1"
            }
            +" ORDER BY ${quoteIdentifier("ORIGINAL_ORDER")}"
        }
    }

}
