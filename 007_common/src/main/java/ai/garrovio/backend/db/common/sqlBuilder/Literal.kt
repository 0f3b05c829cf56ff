/*
 * Pairs a constant with the column type that renders it: the SQL text comes from
 * columnType.valueToString, so the same value is written differently under different types. The
 * factories build each literal or QueryParameter with a new non-nullable column type of the
 * matching kind. The receiver forms convert the number first when the kinds differ. The shared
 * literals for true, false, zero and one are built once.
 */
package ai.garrovio.backend.db.common.sqlBuilder

/** A constant written into the SQL text, as its [columnType] spells it. */
class Literal(val value: Any?, override val columnType: IColumnType) : ExpressionWithColumnType() {
    /**
     * Follows the value, not the column type, so Literal(null, LongColumnType()) is nullable even
     * though its type is not.
     */
    override val nullable: Boolean get() = value == null
    override val hasSideEffects: Boolean get() = false

    /** Whether the literal holds nothing: NULL or an empty text. */
    fun isEmpty(): Boolean = value == null || value == ""

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // booleanLiteral(true) writes TRUE, and a null value writes NULL.
        append(columnType.valueToString(value, db))
    }

    /**
     * Value and type must both match, so intLiteral(1) is not equal to longLiteral(1), because an
     * Int 1 does not equal a Long 1.
     */
    override fun equalTo(other: Any?): Boolean =
        other is Literal && value == other.value && columnType == other.columnType || super.equalTo(other)

    /**
     * Hashes the value alone, which stays consistent with equalTo because equal literals have
     * equal values; a null value hashes to 0.
     */
    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "Literal($value: $columnType)"
}

fun booleanLiteral(value: Boolean): Literal = Literal(value, BooleanColumnType())
fun intLiteral(value: Int): Literal = Literal(value, IntegerColumnType())
fun longLiteral(value: Long): Literal = Literal(value, LongColumnType())
fun floatLiteral(value: Float): Literal = Literal(value, FloatColumnType())
fun doubleLiteral(value: Double): Literal = Literal(value, DoubleColumnType())
fun stringLiteral(value: String): Literal = Literal(value, TextColumnType())

/**
 * Without distinct JVM names, this receiver form and intLiteral(Int) above would compile to the
 * same static signature.
 */
@JvmName("intLiteralInt")
fun Int.intLiteral(): Literal = intLiteral(this)
@JvmName("longLiteralLong")
fun Long.longLiteral(): Literal = longLiteral(this)
@JvmName("floatLiteralFloat")
fun Float.floatLiteral(): Literal = floatLiteral(this)
/**
 * toFloat keeps 24 bits of precision, so 16777217 becomes 16777216.0.
 */
@JvmName("floatLiteralLong")
fun Long.floatLiteral(): Literal = floatLiteral(toFloat())
@JvmName("floatLiteralInt")
fun Int.floatLiteral(): Literal = floatLiteral(toFloat())
@JvmName("doubleLiteralDouble")
fun Double.doubleLiteral(): Literal = doubleLiteral(this)
@JvmName("doubleLiteralLong")
fun Long.doubleLiteral(): Literal = doubleLiteral(toDouble())
@JvmName("doubleLiteralInt")
fun Int.doubleLiteral(): Literal = doubleLiteral(toDouble())
@JvmName("doubleLiteralFloat")
fun Float.doubleLiteral(): Literal = doubleLiteral(toDouble())
@JvmName("longLiteralInt")
fun Int.longLiteral(): Literal = longLiteral(toLong())
@JvmName("stringLiteralString")
fun String.stringLiteral(): Literal = stringLiteral(this)

val trueBooleanLiteral: Literal = booleanLiteral(true)
val falseBooleanLiteral: Literal = booleanLiteral(false)
val emptyStringValueLiteral: Literal = stringLiteral("")

/** The decimal separator option `DecimalSeparator.COMMA`, as the expression language passes it (lower-cased). */
val commaStringLiteral: Literal = stringLiteral("comma")

/**
 * Both are Int-valued, so neither equals a literal built with longLiteral.
 */
val zero: Literal = intLiteral(0)
val one: Literal = intLiteral(1)

fun booleanParam(value: Boolean): QueryParameter = QueryParameter(value, BooleanColumnType())
fun byteParam(value: Byte): QueryParameter = QueryParameter(value, ByteColumnType())
fun shortParam(value: Short): QueryParameter = QueryParameter(value, ShortColumnType())
fun intParam(value: Int): QueryParameter = QueryParameter(value, IntegerColumnType())
fun longParam(value: Long): QueryParameter = QueryParameter(value, LongColumnType())
fun floatParam(value: Float): QueryParameter = QueryParameter(value, FloatColumnType())
fun doubleParam(value: Double): QueryParameter = QueryParameter(value, DoubleColumnType())
fun stringParam(value: String): QueryParameter = QueryParameter(value, TextColumnType())
