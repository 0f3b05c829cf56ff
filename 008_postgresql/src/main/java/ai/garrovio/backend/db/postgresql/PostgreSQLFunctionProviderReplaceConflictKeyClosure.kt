/*
 * Wraps one Database and renders each Column passed in through that database's identity, so every
 * call uses the same Database for naming.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

internal class PostgreSQLFunctionProviderReplaceConflictKeyClosure(private val receiver: Database) : (Column) -> String {
    override fun invoke(p1: Column): String {
        return receiver.identity(p1)
    }
}
