package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.sign

/**
 * Computes constant parts of expressions as a database of standard SQL would: integers exactly (an overflow is left
 * to the database), decimals with [divisionDigits] digits in a quotient at least, `log` in base 10, text by code
 * points, NULL arguments of `CONCAT` left out. A result the database would refuse (a division by zero, the square
 * root of a negative number...) is not computed: `null` leaves the expression to the database.
 */
abstract class StandardConstantCalculator(
    namespace: Namespace,
    typeProvider: DataTypeProvider,
    divisionDigits: Int,
) : ConstantCalculator(namespace, typeProvider) {
    /** The digits of a decimal quotient. */
    protected val divisionContext = MathContext(divisionDigits)

    private val regexpSpecialCharacters = Regex("""[!$()*+.:<=>?\[\\\]^{|}-]""")

    protected val Literal.isInteger: Boolean get() = value is Long || value is Int || value is Short || value is Byte

    protected val Literal.long: Long get() = (value as Number).toLong()

    private val Literal.decimal: BigDecimal?
        get() = when (val v = value) {
            is BigDecimal -> v
            is Long, is Int, is Short, is Byte -> BigDecimal.valueOf((v as Number).toLong())
            is Double, is Float -> BigDecimal(v.toString())
            else -> null
        }

    private val Literal.double: Double? get() = (value as? Number)?.toDouble()

    private val Literal.text: String? get() = value as? String

    /**
     * [integer] (when given) for two integers, else [decimal] of both as `NUMERIC`; null when either is not a number,
     * or when a double does not hold the exact `NUMERIC` result.
     */
    protected fun arithmetic(
        a: Literal,
        b: Literal,
        integer: ((Long, Long) -> Long)?,
        decimal: (BigDecimal, BigDecimal) -> BigDecimal,
    ): Literal? = if (integer != null && a.isInteger && b.isInteger) {
        longLiteral(integer(a.long, b.long))
    } else {
        val x = a.decimal ?: return null
        val y = b.decimal ?: return null
        val result = decimal(x, y)
        result.toDouble().takeIf { it.isFinite() && BigDecimal(it.toString()).compareTo(result) == 0 }?.let(::doubleLiteral)
    }

    /** [f] of a number as a double precision result; null when the database would refuse the argument. */
    protected fun real(a: Literal, f: (Double) -> Double): Literal? =
        a.double?.let(f)?.takeIf { it.isFinite() }?.let { doubleLiteral(it) }

    private fun text(a: Literal, f: (String) -> String): Literal? = a.text?.let { stringLiteral(f(it)) }

    private fun trimmed(a: Literal, b: Literal, f: String.((Char) -> Boolean) -> String): Literal? {
        val characters = b.text ?: return null
        return text(a) { it.f { c -> c in characters } }
    }

    /** The text `CONCAT` writes for a value. */
    protected open fun concatText(value: Any): String = when (value) {
        is Boolean -> if (value) "t" else "f"
        is Double, is Float -> BigDecimal(value.toString()).toPlainString()
        is BigDecimal -> value.toPlainString()
        else -> value.toString()
    }

    override fun Literal.compareTo(other: Literal): Int? {
        val x = value ?: return null
        val y = other.value ?: return null
        val (dx, dy) = decimal to other.decimal
        return when {
            dx != null && dy != null -> dx.compareTo(dy)
            x is String && y is String -> x.compareTo(y)
            x is Boolean && y is Boolean -> x.compareTo(y)
            x::class == y::class && x is Comparable<*> -> @Suppress("UNCHECKED_CAST") (x as Comparable<Any>).compareTo(y)
            else -> null
        }
    }

    override fun plus(a: Literal, b: Literal): Literal? = arithmetic(a, b, Math::addExact, BigDecimal::add)

    override fun minus(a: Literal, b: Literal): Literal? = arithmetic(a, b, Math::subtractExact, BigDecimal::subtract)

    override fun times(a: Literal, b: Literal): Literal? = arithmetic(a, b, Math::multiplyExact, BigDecimal::multiply)

    /** Integers divide toward zero; a zero divisor raises, so nothing is computed. */
    override fun div(a: Literal, b: Literal): Literal? =
        arithmetic(a, b, { x, y -> x / y }) { x, y -> x.divide(y, divisionContext) }

    /** The remainder takes the sign of the dividend, as `%` and `mod`. */
    override fun mod(a: Literal, b: Literal): Literal? = arithmetic(a, b, { x, y -> x % y }, BigDecimal::remainder)

    override fun power(a: Literal, b: Literal): Literal? {
        val exponent = b.double ?: return null
        return real(a) { Math.pow(it, exponent) }
    }

    override fun ltrim(a: Literal, b: Literal): Literal? = trimmed(a, b, String::trimStart)

    override fun rtrim(a: Literal, b: Literal): Literal? = trimmed(a, b, String::trimEnd)

    override fun trim(a: Literal, b: Literal): Literal? = trimmed(a, b, String::trim)

    /** A negative number of times repeats none. */
    override fun repeat(a: Literal, b: Literal): Literal? {
        val str = a.text ?: return null
        val count = (b.value as? Number)?.toLong()?.coerceAtLeast(0) ?: return null
        if (str.length * count > MAX_REPEATED_LENGTH) return null
        return stringLiteral(str.repeat(count.toInt()))
    }

    /** `CONCAT` and `CONCAT_WS` leave NULL arguments out. */
    override fun concat(a: Literal, b: Literal, separator: String): Literal? {
        val x = a.value ?: return b
        val y = b.value ?: return a
        return stringLiteral(concatText(x) + separator + concatText(y))
    }

    override fun sin(a: Literal): Literal? = real(a, Math::sin)

    override fun cos(a: Literal): Literal? = real(a, Math::cos)

    override fun tan(a: Literal): Literal? = real(a, Math::tan)

    override fun cot(a: Literal): Literal? = real(a) { 1.0 / Math.tan(it) }

    override fun asin(a: Literal): Literal? = real(a, Math::asin)

    override fun acos(a: Literal): Literal? = real(a, Math::acos)

    override fun atan(a: Literal): Literal? = real(a, Math::atan)

    override fun degrees(a: Literal): Literal? = real(a, Math::toDegrees)

    override fun radians(a: Literal): Literal? = real(a, Math::toRadians)

    override fun abs(a: Literal): Literal? =
        if (a.isInteger) longLiteral(Math.absExact(a.long)) else real(a, Math::abs)

    override fun exp(a: Literal): Literal? = real(a, Math::exp)

    /** `log` of one argument is the logarithm in base 10. */
    override fun log(a: Literal): Literal? = real(a, Math::log10)

    override fun sign(a: Literal): Literal? =
        if (a.isInteger) longLiteral(a.long.sign.toLong()) else real(a) { it.sign }

    override fun sqrt(a: Literal): Literal? = real(a, Math::sqrt)

    override fun length(a: Literal): Literal? = a.text?.let { longLiteral(it.codePointCount(0, it.length).toLong()) }

    override fun lower(a: Literal): Literal? = text(a) { it.lowercase(Locale.ROOT) }

    override fun upper(a: Literal): Literal? = text(a) { it.uppercase(Locale.ROOT) }

    override fun reverse(a: Literal): Literal? = text(a) { StringBuilder(it).reverse().toString() }

    /** A backslash before each character that is special in a regular expression, as the dialect's `regexpEscape`. */
    override fun regexpEscape(a: Literal): Literal? = text(a) { it.replace(regexpSpecialCharacters) { m -> "\\" + m.value } }

    private companion object {
        /** The longest text [repeat] builds in memory. */
        const val MAX_REPEATED_LENGTH = 1_000_000
    }
}
