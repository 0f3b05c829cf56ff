/*
 * Checks where Snowflake's constant folding departs from standard SQL. Where Snowflake would raise
 * an error or the result would overflow, the calculator gives null and leaves the work to
 * Snowflake.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The constants Snowflake computes apart from standard SQL, computed before the query as Snowflake would. */
class SnowflakeConstantCalculatorTest {
    private val calculator = SnowflakeConstantCalculator

    @Test
    fun `integers divide into a decimal, a NULL makes CONCAT NULL, and what Snowflake refuses is left to it`() {
        // Integer division gives a decimal, so 7 / 2 is 3.5, not 3.
        assertEquals(3.5, calculator.callBinary("/", longLiteral(7), longLiteral(2))?.value)
        // Modulo stays integral: 7 % 2 is 1.
        assertEquals(1L, calculator.callBinary("%", longLiteral(7), longLiteral(2))?.value)
        // 1.50 is written as `1.5` because trailing zeros are stripped.
        assertEquals("a1.5", calculator.concat(stringLiteral("a"), Literal(1.50, textColumnType), "")?.value)
        assertNull(calculator.concat(stringLiteral("a"), Literal(null, textColumnType), "")?.value)
        // A zero divisor would raise in Snowflake, so nothing is folded.
        assertNull(calculator.callBinary("/", longLiteral(1), longLiteral(0)))
        // Long.MAX_VALUE + 1 overflows, so nothing is folded.
        assertNull(calculator.callBinary("+", longLiteral(Long.MAX_VALUE), longLiteral(1)))
        // The one-argument `LOG` is never folded.
        assertNull(calculator.callUnary(SnowflakeNamespace.log, longLiteral(100)))
    }
}
