/*
 * Supplies a log message reporting that the value for the given key is read from cache.
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherRequestSnowflakeColumnsMetaResultInlinedGetNonBlockingClosure(val key: Any) : () -> Any {
    override fun invoke(): Any {
        return "Get from cache: $key"
    }
}
