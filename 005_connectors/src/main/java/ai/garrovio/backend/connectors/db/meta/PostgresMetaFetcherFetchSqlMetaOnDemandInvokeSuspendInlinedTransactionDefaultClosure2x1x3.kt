/*
 * Reads the column layout of a SQL query from its prepared statement without executing it, inside
 * the given transaction. Each column becomes a field declaration, then the transaction commits and
 * logs its end under the given name.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.isMeta
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.expression.PrimitiveType

import kotlinx.coroutines.CoroutineScope

class PostgresMetaFetcherFetchSqlMetaOnDemandInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val sql: String,
) : suspend (CoroutineScope) -> SqlMeta {
    override suspend fun invoke(scope: CoroutineScope) : SqlMeta {
        return transaction.run {
            val preparedStatement = connection.prepareStatement(sql, true)
            val rsMeta = preparedStatement.metaData
            // When the statement's metadata is null, the result carries an error message instead
            // of fields.
            val meta: SqlMeta = if (rsMeta != null) {
                val columnCount: Int = rsMeta.columnCount
                val fieldDeclarations: MutableList<FieldDeclaration> = ArrayList(columnCount)
                // JDBC column indexes start at 1, so three columns are read as 1, 2, 3.
                for (i in 0 until columnCount) {
                    val name = rsMeta.getColumnName(i + 1)
                    val type = rsMeta.getColumnTypeName(i + 1)
                    PostgresMetaFetcher.logger.info(PostgresMetaFetcherFetchSqlMetaOnDemandColumnsClosure2x1x1x1(name, type))
                    // A type name that guessPrimitiveType cannot map falls back to
                    // PrimitiveType.default; a null name throws.
                    fieldDeclarations.add(
                        FieldDeclaration(
                            name!!,
                            FieldTypeUtils.guessPrimitiveType(type!!) ?: PrimitiveType.default
                        )
                    )
                }
                // Meta columns are dropped only after all columns were logged, so logs may list
                // more columns than the result holds.
                SqlMeta(
                    sql = sql,
                    fields = fieldDeclarations.filter { !isMeta(it.name) }.toTypedArray()
                )
            } else SqlMeta(sql = sql, error = "Cannot get metadata for provided query")

            // The commit follows building the metadata, which run then returns.
            commit()
            logger.debug(TransactionFinishedLog3(name))
            meta
        }
    }
}
