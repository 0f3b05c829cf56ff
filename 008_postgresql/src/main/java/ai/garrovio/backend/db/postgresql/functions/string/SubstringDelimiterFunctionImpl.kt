/*
 * Configures the shared delimiter-substring logic for PostgreSQL by supplying
 * PostgreSQLFunctionProvider and SubstringRegexpDelimiterFunctionImpl.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.SubstringDelimiterCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object SubstringDelimiterFunctionImpl :
    SubstringDelimiterCommonFunctionImpl(
        PostgreSQLFunctionProvider,
        SubstringRegexpDelimiterFunctionImpl
    )
