/*
 * Binds the shared split-by-string logic to the PostgreSQL provider, with
 * SplitByRegexpFunctionImpl as its regex step.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.SplitByStringCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object SplitByStringFunctionImpl : SplitByStringCommonFunctionImpl(PostgreSQLFunctionProvider, SplitByRegexpFunctionImpl)
