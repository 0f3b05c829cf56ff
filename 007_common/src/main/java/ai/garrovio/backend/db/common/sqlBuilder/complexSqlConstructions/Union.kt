/*
 * Joins several queries into one parenthesised UNION ALL, so duplicate rows are kept. This query's
 * WITH statements come first, and each member query sits in its own parentheses.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class Union(private val queries: List<Query>, insertColumn: List<Column>) : Query(insertColumn) {

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        +"("
        // An empty list renders as just "()".
        queries.forEachIndexed { index, q ->
            if (index > 0) {
                +" UNION ALL "
            }

            +"("
            q.appendSQL(this)
            +")"
        }

        +")"
    }
}
