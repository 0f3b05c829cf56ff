/*
 * Binds the shared string-replace implementation to PostgreSQL as a single shared object.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.ReplaceStringCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

/**
 * Hands the base class the PostgreSQL provider and ReplaceRegexpFunctionImpl.
 */
object ReplaceStringFunctionImpl : ReplaceStringCommonFunctionImpl(PostgreSQLFunctionProvider, ReplaceRegexpFunctionImpl)
