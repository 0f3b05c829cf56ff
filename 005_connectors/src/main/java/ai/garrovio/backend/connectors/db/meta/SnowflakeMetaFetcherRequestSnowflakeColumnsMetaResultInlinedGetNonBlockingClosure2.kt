/*
 * Supplies a log message made by appending the given suffix to "Catch".
 */
package ai.garrovio.backend.connectors.db.meta

class SnowflakeMetaFetcherRequestSnowflakeColumnsMetaResultInlinedGetNonBlockingClosure2(val sfx: String) : () -> Any {
    override fun invoke(): Any {
        return "Catch$sfx"
    }
}
