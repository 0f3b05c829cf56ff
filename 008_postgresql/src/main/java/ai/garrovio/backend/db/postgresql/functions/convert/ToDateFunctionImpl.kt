/*
 * Builds to-date conversions from the shared logic, plugging in the date implementation held by
 * PostgreSQLDateTimes.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDateCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.PostgreSQLDateTimes

object ToDateFunctionImpl : ToDateCommonFunctionImpl(
    PostgreSQLDateTimes.dateImpl
)
