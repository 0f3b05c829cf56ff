/*
 * Builds a SELECT that copies each listed column from a source table but swaps the source column's
 * value for a standardized form from an inline dictionary. The dictionary is emitted as a derived
 * table named DICTIONARY with columns VARIANT and STANDARDIZED and left-joined, so every source
 * row is kept. Values without a match fall back to the original through Coalesce.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral

class StandardizeQuery(
    val columns: List<Column>,
    val sourceTable: Table,
    private val sourceColumn: Column,
    private val dictionary: List<List<Literal>>,
    private val isDraft: Boolean = false,
    insertColumns: List<Column>
) : Query(insertColumns) {

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        +" SELECT "
        // In draft mode the default meta values are written ahead of the listed columns.
        if (isDraft) {
            addDefaultMetaValues()
        }
        columns.forEachIndexed { index, column ->
            if (index > 0) {
                +", "
            }

            // Columns are matched by physical name, so every listed column that shares the source
            // column's physical name gets the Coalesce wrapper.
            if (column.physicalName != sourceColumn.physicalName) {
                +column
            } else {
                +"Coalesce("
                +db.identifierManager.quoteIfPossible("DICTIONARY.STANDARDIZED")
                +", "
                +column
                +")"
            }
        }
        +" FROM "
        sourceTable.describe(this)
        +" LEFT JOIN ("
        // The alias below names two columns, so each inner list must hold exactly two literals: a
        // variant and its standardized form.
        db.dialect.functionProvider.valuesInWithClause(dictionary, this)
        +") as "
        +quoteIdentifier("DICTIONARY")
        +"("
        +quoteIdentifier("VARIANT")
        +", "
        +quoteIdentifier("STANDARDIZED")
        +") on "
        +db.dialect.functionProvider.regexpReplace(
            sourceColumn,
            stringLiteral("[^a-zA-Z0-9]"),
            SQLLiteralConstants.emptyStringLiteral
        )
        +" = "
        +db.identifierManager.quoteIfPossible("DICTIONARY.VARIANT")
    }
}
