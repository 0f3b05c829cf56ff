/*
 * Binds the shared find-match-of-string logic to the PostgreSQL provider, with
 * FindMatchOfRegexpFunctionImpl as its regex step.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.FindMatchOfStringCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object FindMatchOfStringFunctionImpl : FindMatchOfStringCommonFunctionImpl(
  PostgreSQLFunctionProvider,
  FindMatchOfRegexpFunctionImpl
)
