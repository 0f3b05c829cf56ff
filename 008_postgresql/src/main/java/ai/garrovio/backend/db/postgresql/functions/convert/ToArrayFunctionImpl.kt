/*
 * Supplies the PostgreSQL function provider to the shared to-array conversion, which does the
 * actual building.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToArrayCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object ToArrayFunctionImpl : ToArrayCommonFunctionImpl(
    PostgreSQLFunctionProvider
)
