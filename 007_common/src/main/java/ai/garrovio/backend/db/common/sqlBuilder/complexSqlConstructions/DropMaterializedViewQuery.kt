/*
 * Emits DROP MATERIALIZED VIEW for the alias derived from a dictionary id.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class DropMaterializedViewQuery(
    private val dictionaryId: String?
): Query(emptyList()){
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder{
        // A null id returns early and appends nothing.
        dictionaryId?:return@queryBuilder

        +"DROP MATERIALIZED VIEW "
        +db.identifierManager.queryConstantsMeta.dictionaryAlias(dictionaryId)
    }
}
