/*
 * Builds a CREATE MATERIALIZED VIEW statement whose rows come from a literal values list. Each
 * input column is renamed with an "INPUT_" prefix, an optional status column may follow, and an
 * output column comes last. The column text is rendered once and reused in the view header, the
 * SELECT list and the derived-table alias, so all three keep the same order.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.RawExpression
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType

class NodeDictionaryWithQuery(
    private val columnsCompiled: List<Column>,
    private val dictionaryStatusName: String? = null,
    private val valuesCompiled: List<List<Expression>>,
    private val functionProvider: FunctionProvider,
    private val outputType: FieldType,
    val dictionaryId: String
) : Query(emptyList()) {
    override fun appendSQL(queryBuilder: QueryBuilder) {
        // Input columns and the optional status column, each followed by ", "
        val columns = QueryBuilder(queryBuilder.db, queryBuilder.prepared).apply {
            // Every entry ends with ", ", so the output alias can follow directly. For inputs a
            // and b plus a status column, the text reads: quoted INPUT_a, quoted INPUT_b, status
            // alias, then the output alias.
            columnsCompiled.forEach { +quoteIdentifier("INPUT_" + it.physicalName); +", " }
            if (dictionaryStatusName != null) {
                +db.identifierManager.queryConstantsMeta.statusAlias; +", "
            }
        }.toString()

        queryBuilder {
            +"CREATE MATERIALIZED VIEW "
            +db.identifierManager.queryConstantsMeta.dictionaryAlias(dictionaryId)
            +'('
            +columns
            +db.identifierManager.queryConstantsMeta.outputAlias
            +") AS (SELECT "
            +columns
            val outputColumn = RawExpression(db.identifierManager.queryConstantsMeta.outputAlias, null)
            // Object outputs are passed through the provider's parseObject. Any other output type
            // is selected unchanged.
            if (outputType is ObjectType) +functionProvider.parseObject(outputColumn) else +outputColumn
            +" FROM ("
            db.dialect.functionProvider.valuesInWithClause(valuesCompiled, this)
            +") AS t("
            +columns
            +db.identifierManager.queryConstantsMeta.outputAlias
            +"))"
        }
    }
}
