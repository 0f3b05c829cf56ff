/*
 * Renders a literal row list as SELECT * over a subquery: WITH statements first, then the
 * dialect's function provider writes the values construct, which is aliased with the configured
 * values alias.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.addDefaultMetaValues

class ValuesQuery(
    private val values: List<List<Literal>>,
    private val isDraft: Boolean = false,
    insertColumns: List<Column>
) : Query(insertColumns) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements()
        +" SELECT "
        // In draft mode, default meta values and a ROW_NUMBER column are written before the rows'
        // own columns.
        if (isDraft) {
            addDefaultMetaValues()
            +" ROW_NUMBER() OVER (ORDER BY 1), "
        }

        +"* FROM ("
        db.dialect.functionProvider.valuesInWithClause(values, this)
        +") as "
        +db.identifierManager.queryConstantsMeta.valuesStatementAlias
    }
}
