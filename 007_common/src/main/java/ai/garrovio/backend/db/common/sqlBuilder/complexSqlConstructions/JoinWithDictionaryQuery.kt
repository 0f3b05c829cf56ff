/*
 * Renders a SELECT that joins the source table, wrapped as a subquery under its own identity, to a
 * dictionary alias chosen by dictionaryId. It selects the given columns, then the dictionary
 * output cast to outputType, and optionally the dictionary status. When usedColumns is non-empty,
 * rows are LEFT JOINed by null-safe equality of each used column with its dictionary input column.
 * Otherwise, CROSS JOIN pairs every source row with every dictionary row.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.RawExpression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType

class JoinWithDictionaryQuery(
    val columns: List<Column>,
    val sourceTable: Table,
    private val usedColumns: List<Column>,
    private val isDraft: Boolean = false,
    private val outputType: FieldType,
    insertColumns: List<Column>,
    private val outputName: String? = null,
    private val additionalFilter: Expression? = null,
    private val dictionaryStatusName: String? = null,
    private val dictionaryId: String = "",
) : Query(insertColumns) {

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        buildSelectFields()
        +" FROM (SELECT * FROM "
        sourceTable.describe(this)
        +") as "
        +db.identity(sourceTable)

        // An empty usedColumns means there is nothing to match on, so no ON clause is emitted.
        if (usedColumns.isNotEmpty()) {
            +" LEFT JOIN "
        } else +" CROSS JOIN "

        val dictionaryAlias = db.identifierManager.queryConstantsMeta.dictionaryAlias(dictionaryId)
        +dictionaryAlias

        if (usedColumns.isNotEmpty()) {
            +" ON "
            // IS NOT DISTINCT FROM treats two NULLs as equal, so rows with missing keys still find
            // their dictionary entry.
            usedColumns.appendTo(" AND ") {
                // The dictionary side column is INPUT_ plus the source physical name, e.g.
                // INPUT_CITY for CITY, cast to the source column type before comparison.
                val rightJoinColumns = RawExpression(
                    "${dictionaryAlias}." + db.identifierManager.quoteIfPossible("INPUT_${it.physicalName}"),
                    null,
                )
                // For strings, COALESCE on both sides makes NULL and the empty string match each
                // other.
                if (it.columnType.type == PrimitiveType.String) {
                    +"COALESCE("
                    +it
                    +", '')"
                    +" IS NOT DISTINCT FROM "
                    +"COALESCE("
                    +Cast(rightJoinColumns as Expression, it.columnType)
                    +", '')"
                } else {
                    +it
                    +" IS NOT DISTINCT FROM "
                    +Cast(rightJoinColumns as Expression, it.columnType)
                }
            }
        }
    }

    /**
     * Emits draft meta values first, then the pass-through columns, then the dictionary output,
     * then the status column.
     */
    private fun QueryBuilder.buildSelectFields() {
        +" SELECT "
        if (isDraft) addDefaultMetaValues()
        columns.appendTo { +it }
        +", "

        // When additionalFilter is set, the output is wrapped in CASE WHEN filter THEN output ELSE
        // NULL, so rows failing the filter get NULL.
        val conditionalValuesList: Expression = Cast(
            RawExpression(db.identifierManager.queryConstantsMeta.dictionaryOutputAlias(dictionaryId), null),
            outputType,
        )

        +(additionalFilter?.let { CaseWhenElse(listOf(it to conditionalValuesList), Null) }
            ?: conditionalValuesList)


        if (outputName != null) {
            +" AS ${db.identifierManager.quoteIfPossible(outputName)}"
        }
        if (dictionaryStatusName != null) {
            +","
            +"${db.identifierManager.queryConstantsMeta.dictionaryStatusAlias(dictionaryId)} "
            +"AS ${db.identifierManager.quoteIfPossible(dictionaryStatusName)}"
        }

    }

    /**
     * Narrows the inherited return type so chained calls keep the JoinWithDictionaryQuery type.
     */
    override fun with(stmt: QueryBuilder.() -> Unit): JoinWithDictionaryQuery = super.with(stmt) as JoinWithDictionaryQuery
}
