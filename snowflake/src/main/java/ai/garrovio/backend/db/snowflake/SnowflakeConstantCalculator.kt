package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.StandardConstantCalculator
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType
import java.math.BigDecimal

/**
 * Computes constant parts of expressions as Snowflake would: a quotient always as a decimal of 38 digits
 * (`7 / 2` is `3.5`), `CONCAT` of a NULL as NULL; an overflow is not computed either.
 */
object SnowflakeConstantCalculator : StandardConstantCalculator(SnowflakeNamespace, SnowflakeDataTypeProvider, 38) {
    /** The text Snowflake's `CONCAT` writes for a value. */
    override fun concatText(value: Any): String = when (value) {
        is Double, is Float -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        is BigDecimal -> value.toPlainString()
        else -> value.toString()
    }

    /** Snowflake divides integers into a decimal; a zero divisor raises, so nothing is computed. */
    override fun div(a: Literal, b: Literal): Literal? = arithmetic(a, b, null) { x, y -> x.divide(y, divisionContext) }

    /** `CONCAT` and `CONCAT_WS` give NULL when an argument is NULL. */
    override fun concat(a: Literal, b: Literal, separator: String): Literal? {
        val x = a.value ?: return Literal(null, textColumnType)
        val y = b.value ?: return Literal(null, textColumnType)
        return stringLiteral(concatText(x) + separator + concatText(y))
    }

    /** Snowflake's `LOG` takes its base first; the one-argument form is not Snowflake's and is not computed. */
    override fun log(a: Literal): Literal? = null
}
