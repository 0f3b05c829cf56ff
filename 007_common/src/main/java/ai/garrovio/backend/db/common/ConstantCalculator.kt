/*
 * Folds constant SQL expressions. Unary functions, binary operators and comparisons applied to
 * literal arguments are evaluated into new literals by dispatching on the operation name to
 * abstract hooks that a dialect subclass implements. Names come from the Namespace, so dispatch
 * follows the dialect's spelling, alongside fixed symbols and "Lower"/"Upper". A null argument
 * short-circuits to a typed null literal without reaching a hook. A null return means "leave
 * unfolded", and so does any Throwable a hook throws. The class also narrows or widens numeric
 * literals and maps format codes through the DataTypeProvider's tables.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.DoubleColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.FloatColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IntegerColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.LongColumnType
import ai.garrovio.backend.db.common.sqlBuilder.TextColumnType
import ai.garrovio.backend.db.common.sqlBuilder.booleanColumnType
import ai.garrovio.backend.db.common.sqlBuilder.booleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.EnumValue
import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.floatLiteral
import ai.garrovio.backend.db.common.sqlBuilder.intLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * A subclass supplies the arithmetic, string and comparison semantics through the abstract
 * members; this class owns dispatch, null handling and error handling.
 */
abstract class ConstantCalculator(val namespace: Namespace, val typeProvider: DataTypeProvider) {
    /**
     * Read only by evaluates; keep it in step with the branches of callUnary, or evaluates will
     * promise names that are never folded.
     */
    private val unaryFunctions: Set<String> = setOf(
        namespace.sin,
        namespace.cos,
        namespace.tan,
        namespace.cot,
        namespace.asin,
        namespace.acos,
        namespace.atan,
        namespace.degrees,
        namespace.radians,
        namespace.abs,
        namespace.exp,
        namespace.log,
        namespace.sign,
        namespace.sqrt,
        namespace.length,
        namespace.reverse,
        namespace.regexp_escape,
        "Lower",
        "Upper"
    )
    /**
     * "%" and namespace.mod both dispatch to mod in callBinary.
     */
    private val binaryFunctions: Set<String> = setOf(
        "+",
        "-",
        "*",
        "/",
        "%",
        namespace.mod,
        namespace.power,
        namespace.ltrim,
        namespace.repeat,
        namespace.rtrim,
        namespace.trim
    )
    /**
     * Handled by callComparison, whose when lists the same six symbols.
     */
    private val comparisons: Set<String> = setOf(
        ">", ">=", "<", "<=", "=", "<>"
    )

    // A null argument yields a null literal typed after the function's result
    fun callUnary(functionName: String, a: Literal): Literal? = if (a.value == null) {
        // Trigonometric, exp, log and sqrt give a nullable double and length a nullable long; abs,
        // sign and regexp_escape fall to else and keep the argument's own type made nullable.
        Literal(
            null, when (functionName) {
                namespace.sin, namespace.cos, namespace.tan, namespace.cot, namespace.asin, namespace.acos, namespace.atan, namespace.degrees, namespace.radians, namespace.exp, namespace.log, namespace.sqrt -> DoubleColumnType(
                    true
                )

                "Lower", "Upper", namespace.reverse -> textColumnType
                namespace.length -> LongColumnType(true)

                else -> a.columnType.nullable()
            }
        )
    } else (try {
        // Branches are tested top to bottom, so if two namespace names were the same string, the
        // earlier branch would win; an unlisted name yields null.
        when (functionName) {
            namespace.sin -> this.sin(a)
            namespace.cos -> this.cos(a)
            namespace.tan -> this.tan(a)
            namespace.cot -> this.cot(a)
            namespace.asin -> this.asin(a)
            namespace.acos -> this.acos(a)
            namespace.atan -> this.atan(a)
            namespace.degrees -> this.degrees(a)
            namespace.radians -> this.radians(a)
            namespace.abs -> this.abs(a)
            namespace.exp -> this.exp(a)
            namespace.log -> this.log(a)
            namespace.sign -> this.sign(a)
            namespace.sqrt -> this.sqrt(a)
            namespace.length -> this.length(a)
            "Lower" -> this.lower(a)
            "Upper" -> this.upper(a)
            namespace.reverse -> this.reverse(a)
            namespace.regexp_escape -> this.regexpEscape(a)
            else -> null
        }
    } catch (t: Throwable) {
        // Hook failures such as a bad cast or an arithmetic error are logged only at debug level
        // and reported as "cannot fold" rather than propagated.
        logger.debug { "Caught $t in callUnary($functionName, $a)" }
        null
    })?.let {
        // Whatever a hook returns, a null value is retyped as nullable so that downstream type
        // checks accept it.
        if (it.value == null)
            Literal(null, it.columnType.nullable())
        else it
    }


    /**
     * For example, a null integer + 3 folds to a null literal of nullable integer type, since the
     * else branch takes a's type.
     */
    fun callBinary(operatorName: String, a: Literal, b: Literal): Literal? = if (a.value == null || b.value == null) {
        // A null operand would make the result null, but folding away an operand with side effects
        // would drop that effect, so the call is left unfolded.
        if (a.hasSideEffects || b.hasSideEffects)
            null
        else Literal(
            null, when (operatorName) {
                namespace.ltrim, namespace.rtrim, namespace.trim, namespace.repeat -> textColumnType
                else -> a.columnType.nullable()
            }
        )
    } else (try {
        // Unknown operator names return null; the concat hook is not reached from here.
        when (operatorName) {
            "+" -> this.plus(a, b)
            "-" -> this.minus(a, b)
            "*" -> this.times(a, b)
            "/" -> this.div(a, b)
            "%", namespace.mod -> this.mod(a, b)
            namespace.power -> this.power(a, b)
            namespace.ltrim -> this.ltrim(a, b)
            namespace.repeat -> this.repeat(a, b)
            namespace.rtrim -> this.rtrim(a, b)
            namespace.trim -> this.trim(a, b)
            else -> null
        }
    } catch (t: Throwable) {
        logger.debug { "Caught $t in callBinary($operatorName, $a, $b)" }
        null
    })?.let {
        if (it.value == null)
            Literal(null, it.columnType.nullable())
        else it
    }

    /**
     * Unlike callBinary, a null operand here gives a boolean null even when an operand has side
     * effects.
     */
    fun callComparison(opName: String, a : Literal, b: Literal) : Literal? =
        if (a.value == null || b.value == null) {
            Literal(null, booleanColumnType)
        } else {
            // A null from compareTo means the values are not comparable, and the result is then
            // null. For example, a result of -1 with "<=" gives TRUE. The return null for an
            // unknown opName returns from callComparison itself, since let is inlined.
            a.compareTo(b)?.let { aCompared ->
                // a known result is not null: it is the optimizer's TRUE or FALSE
                booleanLiteral(when(opName) {
                    "<" -> aCompared < 0
                    "<=" -> aCompared <= 0
                    "=" -> aCompared == 0
                    ">=" -> aCompared >= 0
                    ">" -> aCompared > 0
                    "<>" -> aCompared != 0
                    else -> return null
                })
            }
        }

    /**
     * Callers can test a name here before folding; it covers all three sets.
     */
    fun evaluates(functionName: String) = unaryFunctions.contains(functionName) || binaryFunctions.contains(functionName) || comparisons.contains(functionName)
    
    /**
     * Expected to return negative, zero or positive like Comparable, or null when the two literals
     * cannot be ordered.
     */
    abstract fun Literal.compareTo(other: Literal): Int?

    abstract fun plus(a: Literal, b: Literal): Literal?

    abstract fun minus(a: Literal, b: Literal): Literal?

    abstract fun times(a: Literal, b: Literal): Literal?

    abstract fun div(a: Literal, b: Literal): Literal?

    abstract fun mod(a: Literal, b: Literal): Literal?

    abstract fun power(a: Literal, b: Literal): Literal?

    abstract fun ltrim(a: Literal, b: Literal): Literal?

    abstract fun repeat(a: Literal, b: Literal): Literal?

    abstract fun rtrim(a: Literal, b: Literal): Literal?

    abstract fun trim(a: Literal, b: Literal): Literal?

    abstract fun concat(a: Literal, b: Literal, separator: String = ""): Literal?

    abstract fun sin(a: Literal): Literal?

    abstract fun cos(a: Literal): Literal?

    abstract fun tan(a: Literal): Literal?

    abstract fun cot(a: Literal): Literal?

    abstract fun asin(a: Literal): Literal?

    abstract fun acos(a: Literal): Literal?

    abstract fun atan(a: Literal): Literal?

    abstract fun degrees(a: Literal): Literal?

    abstract fun radians(a: Literal): Literal?

    abstract fun abs(a: Literal): Literal?

    abstract fun exp(a: Literal): Literal?

    abstract fun log(a: Literal): Literal?

    abstract fun sign(a: Literal): Literal?

    abstract fun sqrt(a: Literal): Literal?

    abstract fun length(a: Literal): Literal?

    abstract fun lower(a: Literal): Literal?

    abstract fun upper(a: Literal): Literal?

    abstract fun reverse(a: Literal): Literal?

    abstract fun regexpEscape(a: Literal): Literal?

    // Narrowing casts give null when the value does not fit the target type
    fun cast(a: Literal, targetType: IColumnType?): Expression? = if (a.columnType == targetType)
        /**
         * Same type: the literal is returned as is, even when its value is null.
         */
        a
    else if (a.value == null)
        /**
         * A null value with a differing type is not cast.
         */
        null
    else if (a.columnType is LongColumnType && targetType is IntegerColumnType)
        /**
         * 42L becomes int 42, while 3_000_000_000L exceeds Int.MAX_VALUE (2147483647) and gives
         * null.
         */
        if ((a.value as Long) !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) null else (a.value as Long).toInt().intLiteral()
    else if (a.columnType is LongColumnType && targetType is FloatColumnType)
        (a.value as Long).floatLiteral()
    else if (a.columnType is LongColumnType && targetType is DoubleColumnType)
        (a.value as Long).doubleLiteral()
    else if (a.columnType is IntegerColumnType && targetType is LongColumnType)
        (a.value as Int).longLiteral()
    else if (a.columnType is IntegerColumnType && targetType is FloatColumnType)
        (a.value as Int).floatLiteral()
    else if (a.columnType is IntegerColumnType && targetType is DoubleColumnType)
        (a.value as Int).doubleLiteral()
    else if (a.columnType is DoubleColumnType && targetType is FloatColumnType)
        /**
         * Values beyond ±Float.MAX_VALUE give null, and so does NaN, because NaN is in no range;
         * tiny values still round toward zero silently.
         */
        if ((a.value as Double) !in -Float.MAX_VALUE.toDouble()..Float.MAX_VALUE.toDouble()) null else (a.value as Double).toFloat().floatLiteral()
    else if (a.columnType is FloatColumnType && targetType is DoubleColumnType)
        (a.value as Float).doubleLiteral()
    else null

    /**
     * Unwraps an EnumValue to its literal first. A non-literal or non-text input is passed through
     * unchanged.
     */
    fun mapFormatCode(formatCode: Expression): Expression? {
        val lit = ((formatCode as? EnumValue)?.asLiteral() ?: formatCode) as? Literal ?: return formatCode
        if (lit.columnType !is TextColumnType)
            return formatCode
        // The literal's value is the lookup key; an unmapped text code gives null rather than the
        // input.
        val transformed = typeProvider.formatMap[lit.value]
        return transformed?.stringLiteral()
    }

    /**
     * Returns candidate templates, trying the sources in a fixed order: the time-template map,
     * then the plain template map, then splitting a string through transformTimeFormat and
     * transformDateFormat.
     */
    fun mapFormatTemplateCode(formatTemplateCode: Expression): List<Expression>? {
        val valueBefore = (formatTemplateCode as? EnumValue)?.asLiteral() ?: formatTemplateCode
        val formatMap = typeProvider.formatTemplateMap
        val timeFormats = typeProvider.timeFormatTemplateMap
        if (valueBefore !is Literal || valueBefore.columnType !is TextColumnType)
            // This returns the original expression, not the unwrapped literal, wrapped in a
            // one-element list.
            return listOf(formatTemplateCode)
        val timeFormat = timeFormats[valueBefore.value]?.map {
            // Each time template is prefixed with the first "MM*dd*yyyy" date template and a
            // space. If that key is missing, an IllegalArgumentException escapes the method.
            val datePortion = formatMap["MM*dd*yyyy"]?.first()
                ?: throw IllegalArgumentException("No format template for MM*dd*yyyy")
            (datePortion + " " + it).stringLiteral()
        }
        if (timeFormat != null)
            return timeFormat
        val format = formatMap[valueBefore.value]?.map { it.stringLiteral() }
        if (format != null)
            return format
        if (valueBefore.value is String)
            // Each time-format piece is expanded into every date form it produces, and the results
            // are flattened into a single list; a non-string value falls through to null.
            return typeProvider.transformTimeFormat(valueBefore.value as String)
                .flatMap { format -> typeProvider.transformDateFormat(format).map { it.stringLiteral() } }
        return null
    }

    private companion object {
        /**
         * Shared by all instances; used only for the debug messages about swallowed hook failures.
         */
        private val logger = KotlinLogging.logger {}
    }
}
