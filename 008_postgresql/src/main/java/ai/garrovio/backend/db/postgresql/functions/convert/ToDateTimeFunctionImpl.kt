/*
 * Builds to-datetime conversions from the shared logic, plugging in the datetime implementation
 * held by PostgreSQLDateTimes.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDateTimeCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.PostgreSQLDateTimes

object ToDateTimeFunctionImpl : ToDateTimeCommonFunctionImpl(
    PostgreSQLDateTimes.dateTimeImpl
)
