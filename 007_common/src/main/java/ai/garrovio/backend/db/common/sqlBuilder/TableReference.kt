package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

class TableReference(delegate: Table, referenceName: String, private val byName: Boolean = true) : Alias(delegate, referenceName) {
    val id: Column? = columns.firstOrNull { it.columnType.isAutoInc }

    override fun pathWithCaseUnchanged(db: Database): String = db.identifierManager.quoteTokenIfPossible(alias)

    /**
     * Read by its name alone: the name of a relation the query defines (a `WITH` subquery), or the table's own name;
     * not [byName], the table is read where it is kept, under the reference name.
     */
    override fun describe(queryBuilder: QueryBuilder) {
        if (byName) queryBuilder.append(pathWithCaseUnchanged(queryBuilder.db)) else super.describe(queryBuilder)
    }
}
