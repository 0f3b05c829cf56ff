/*
 * Builds to-time conversions from the shared logic, plugging in the time implementation held by
 * PostgreSQLDateTimes.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToTimeCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.PostgreSQLDateTimes

object ToTimeFunctionImpl : ToTimeCommonFunctionImpl(
    PostgreSQLDateTimes.timeImpl
)
