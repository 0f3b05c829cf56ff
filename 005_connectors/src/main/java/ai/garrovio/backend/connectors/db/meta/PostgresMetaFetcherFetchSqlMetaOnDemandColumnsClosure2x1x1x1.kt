/*
 * Lazily builds log text naming a column and its type name, as a no-argument function.
 */
package ai.garrovio.backend.connectors.db.meta

internal class PostgresMetaFetcherFetchSqlMetaOnDemandColumnsClosure2x1x1x1(private val columnName: String, private val columnTypeName: String) : () -> Any? {
    override fun invoke(): Any? {
        return "Column '$columnName' of type '$columnTypeName"
    }
}
