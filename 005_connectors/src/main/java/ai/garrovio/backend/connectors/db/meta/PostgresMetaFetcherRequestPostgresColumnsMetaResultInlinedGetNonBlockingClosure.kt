/*
 * Returns, when invoked, the log text for a cache read naming the key.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherRequestPostgresColumnsMetaResultInlinedGetNonBlockingClosure(private val key: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Get from cache: $key"
    }
}
