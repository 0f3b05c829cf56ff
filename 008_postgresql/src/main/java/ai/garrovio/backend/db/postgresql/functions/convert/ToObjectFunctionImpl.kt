/*
 * Hands the PostgreSQL function provider to the shared to-object conversion, which produces the
 * expression.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToObjectCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object ToObjectFunctionImpl : ToObjectCommonFunctionImpl(
    PostgreSQLFunctionProvider
)
