/*
 * Supplies the shared string function implementations bound to the PostgreSQL provider, used here
 * for matchesImpl.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.string.StringCommonImpls
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object PostgreSQLString: StringCommonImpls(PostgreSQLFunctionProvider)
