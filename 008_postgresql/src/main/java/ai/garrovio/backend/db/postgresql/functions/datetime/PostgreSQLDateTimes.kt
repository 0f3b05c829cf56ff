/*
 * Holds the shared date-time implementations built with PostgreSQL's function provider and
 * constant calculator; sibling functions reuse its dateImpl, timeImpl, formatImpl and related
 * members.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateTimeCommonImpls
import ai.garrovio.backend.db.postgresql.PostgreSQLConstantCalculator
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object PostgreSQLDateTimes : DateTimeCommonImpls(
    PostgreSQLFunctionProvider,
    PostgreSQLConstantCalculator
)
