/*
 * Composes integer conversion from this module's decimal conversion and its trunc function,
 * leaving the combining to the shared base.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToIntegerCommonFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.math.TruncFunctionImpl

object ToIntegerFunctionImpl : ToIntegerCommonFunctionImpl(
    ToDecimalFunctionImpl,
    TruncFunctionImpl
)
