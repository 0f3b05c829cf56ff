/*
 * Wires the shared to-string conversion to PostgreSQL: date-time formatting comes from
 * PostgreSQLDateTimes.formatImpl, text substitution from the replace-string function, and other
 * SQL from the provider.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToStringCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.functions.datetime.PostgreSQLDateTimes
import ai.garrovio.backend.db.postgresql.functions.string.ReplaceStringFunctionImpl

object ToStringFunctionImpl : ToStringCommonFunctionImpl(
    PostgreSQLDateTimes.formatImpl,
    ReplaceStringFunctionImpl,
    PostgreSQLFunctionProvider
)
