/*
 * Builds an SQL SELECT that turns several source columns into rows. A WITH clause defines a values
 * table UNPIVOT_VALUES of (physical name, logical name) pairs, and a cross join with the source
 * table repeats each source row once per pair. For each repetition, a CASE picks the column whose
 * physical name equals C1 and casts it to the value column type, while C2 supplies the logical
 * name. The init block registers the WITH part at construction, before appendSQL writes it out
 * through appendWithStatements.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.append
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType

class UnpivotQuery(
    private val columnsToBecomeRows: List<ColumnInfo>,
    private val oldColumns: List<Column?>,
    val sourceTable: Table,
    private val valueColumnType: FieldType,
    private val isDraft: Boolean = false,
    insertColumn: List<Column>
) : Query(insertColumn) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements()
        +" SELECT "
        // In draft mode, default meta values and a row number come before the copied columns.
        if (isDraft) {
            addDefaultMetaValues()
            +"ROW_NUMBER() OVER (ORDER BY 1),"
        }
        // A null entry yields a NULL placeholder, so the select list keeps every position of
        // oldColumns.
        for (column in oldColumns) {
            when (column) {
                null -> append("NULL, ")
                else -> append(db.identity(column) + ", ")
            }
        }
        +db.identifierManager.quoteIfPossible("UNPIVOT_VALUES.C2")
        +", "

        +"CASE "
        // There is one WHEN per unpivoted column: with columns a and b, each source row appears
        // twice, once carrying a's value and once carrying b's.
        columnsToBecomeRows.forEach {
            append(
                " WHEN (",
                db.identifierManager.quoteIfPossible("UNPIVOT_VALUES.C1"),
                " = ", it.column.physicalName.stringLiteral(), ") THEN ",
                Cast(
                    ExpressionWithType(
                        it.column as Expression,
                        it.column.columnType.type as ExpressionType
                    ),
                    valueColumnType as ExpressionType
                )
            )
        }
        // TODO: insert exception somewhere here, if there is no defined default value
        +" ELSE "
        +Cast(
            Null,
            valueColumnType as ExpressionType
        )
        +" END "

        +"FROM "
        // Only UNPIVOT_VALUES is cross joined here; the source table supplies the row set.
        sourceTable.describe(this)
        +" CROSS JOIN "
        +quoteIdentifier("UNPIVOT_VALUES")

        addLimit()
    }

    init {
        // WITH-clause part: UNPIVOT_VALUES(C1, C2) holding (physical name, logical name) pairs
        with {
            +quoteIdentifier("UNPIVOT_VALUES")
            +"("
            +quoteIdentifier("C1")
            +", "
            +quoteIdentifier("C2")
            +") as ("
            // Each values row is two string literals: the physical name, then the logical name.
            db.dialect.functionProvider.valuesInWithClause(
                columnsToBecomeRows.map { listOf(it.column.physicalName.stringLiteral(), it.logicalName.stringLiteral()) },
                this
            )
            +")"
        }
    }
}
