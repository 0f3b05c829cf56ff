package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.SYSTEM_ROW_NUMBER_FUNCTION

/**
 * Represents a custom query for a database.
 *
 * @constructor Creates a CustomQuery instance with the provided SQL string and optional configurations.
 * @property sql The SQL string representing the custom database query.
 * @property isDraft A flag indicating whether the query is in draft mode.
 * @property insertColumns A list of columns to be inserted in the query. Defaults to an empty list.
 */
class CustomQuery(
    private val sql: String,
    private val isDraft: Boolean = false,
    insertColumns: List<Column> = emptyList()
):Query(insertColumns){
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)

        if(!isDraft) {
            +sql
        }else{
            +"SELECT false,"
            +SYSTEM_ROW_NUMBER_FUNCTION
            +", * from ($sql) as custom_sql"
        }
    }

}
