/*
 * Builds the current-timestamp function from shared logic, giving it the PostgreSQL provider and
 * the PostgreSQL datetime implementation.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.NowCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object NowFunctionImpl : NowCommonFunctionImpl(
    PostgreSQLFunctionProvider,
    PostgreSQLDateTimes.dateTimeImpl
)
