/*
 * Uses the shared to-boolean conversion unchanged, with no PostgreSQL-specific collaborators
 * passed in.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToBooleanCommonFunctionImpl

object ToBooleanFunctionImpl : ToBooleanCommonFunctionImpl()
