/*
 * Supplies the shared math function implementations bound to the PostgreSQL function provider, for
 * PostgreSQL-specific functions to reuse.
 */
package ai.garrovio.backend.db.postgresql.functions.math

import ai.garrovio.backend.db.common.functions.math.MathCommonImpls
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

object PostgreSQLMath : MathCommonImpls(PostgreSQLFunctionProvider)
