/*
 * Pairs PostgreSQL's datetime and date-add implementations and lets the shared base build date
 * additions.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateAdd2CommonFunctionImpl

object DateAdd2FunctionImpl : DateAdd2CommonFunctionImpl(
    PostgreSQLDateTimes.dateTimeImpl,
    PostgreSQLDateTimes.dateAddImpl
)
