/*
 * Binds the shared find-matches-of-string logic to the PostgreSQL provider, with
 * FindMatchesOfRegexpFunctionImpl as its regex step.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.FindMatchesOfStringCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object FindMatchesOfStringFunctionImpl : FindMatchesOfStringCommonFunctionImpl(
  PostgreSQLFunctionProvider, FindMatchesOfRegexpFunctionImpl
)
