/*
 * Builds a SELECT that keeps each row with the probability given by restriction, using a Bernoulli
 * table sample. REPEATABLE with the seed means the same seed on the same data yields the same
 * rows.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues

internal class RandomSamplingQuery(
    private val samplingTableName: String,
    private val selectColumns: List<Expression>,
    private val sourceTable: Table,
    private val restriction: String,
    private val seed: Int,
    private val isDraft: Boolean = false,
    private val usePriorQuery: Boolean = false,
    insertColumn: List<Column>
) : Query(insertColumn) {

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        // When usePriorQuery is set, the sample is drawn from the table created beforehand under
        // samplingTableName, instead of rebuilding the select over the source table.
        if (!usePriorQuery) {
            appendWithStatements(this)
            +"SELECT "
            if(isDraft)
                addDefaultMetaValues()
            appendTo(selectColumns) {
                +it
            }
            +" FROM "
            sourceTable.describe(queryBuilder)
        } else {
            +"SELECT * FROM  $samplingTableName"
        }
        +" TABLESAMPLE BERNOULLI ($restriction) REPEATABLE ($seed)"
        // The limit is appended after the sampling clause, so it caps rows that were already
        // sampled.
        if (limit != null) {
            +" LIMIT $limit"
        }
    }
}
