/*
 * Pairs PostgreSQL's datetime and date-diff implementations and lets the shared base build date
 * differences.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateDiff2CommonFunctionImpl

object DateDiff2FunctionImpl : DateDiff2CommonFunctionImpl(
    PostgreSQLDateTimes.dateTimeImpl,
    PostgreSQLDateTimes.dateDiffImpl
)
