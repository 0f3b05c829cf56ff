/*
 * Assembles the to-decimal conversion from shared logic plus three PostgreSQL pieces: the function
 * provider, the replace-string function and the PostgreSQL string helpers, which the common base
 * combines.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDecimalCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.functions.string.PostgreSQLString
import ai.garrovio.backend.db.postgresql.functions.string.ReplaceStringFunctionImpl

object ToDecimalFunctionImpl : ToDecimalCommonFunctionImpl(
    PostgreSQLFunctionProvider,
    ReplaceStringFunctionImpl,
    PostgreSQLString
)
