/*
 * Builds the current-date function from shared logic with the PostgreSQL provider and the
 * PostgreSQLDateTimes date implementation.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.TodayCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object TodayFunctionImpl : TodayCommonFunctionImpl(
    PostgreSQLFunctionProvider,
    PostgreSQLDateTimes.dateImpl
)
