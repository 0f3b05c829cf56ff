/*
 * Holds shared SQL string literals, such as the empty-value comparisons used by the missing-value
 * check.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral

object SQLLiteralConstants {
    val emptyStringLiteral = "".stringLiteral()
    val spaceStringLiteral = " ".stringLiteral()
    val emptyArrayLiteral = "[]".stringLiteral()
    val emptyObjectLiteral = "{}".stringLiteral()
}
