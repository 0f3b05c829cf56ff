/*
 * Returns, when invoked, a text joining the word Catch with the suffix.
 */
package ai.garrovio.backend.connectors.db.meta

class PostgresMetaFetcherRequestPostgresColumnsMetaResultInlinedGetNonBlockingClosure2(private val sfx: String) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Catch$sfx"
    }
}
