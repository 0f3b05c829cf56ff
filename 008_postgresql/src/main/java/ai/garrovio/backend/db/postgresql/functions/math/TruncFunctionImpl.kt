/*
 * Builds truncation from the PostgreSQL round-up and round-down implementations exposed by
 * PostgreSQLMath.
 */
package ai.garrovio.backend.db.postgresql.functions.math

import ai.garrovio.backend.db.common.functions.math.TruncCommonFunctionImpl

object TruncFunctionImpl : TruncCommonFunctionImpl(PostgreSQLMath.roundUpImpl, PostgreSQLMath.roundDownImpl)
