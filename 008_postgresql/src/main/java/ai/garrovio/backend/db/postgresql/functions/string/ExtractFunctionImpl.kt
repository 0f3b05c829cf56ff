/*
 * Builds extraction by combining the PostgreSQL regex delimiter-substring and single-match
 * implementations inside the shared extract logic.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.ExtractCommonFunctionImpl

object ExtractFunctionImpl : ExtractCommonFunctionImpl(SubstringRegexpDelimiterFunctionImpl, FindMatchOfRegexpFunctionImpl)
