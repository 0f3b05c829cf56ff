package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

/** A value passed to a prepared statement, with the SQL type that sets it. */
data class SqlArgument(val columnType: IColumnType, val value: Any?)

/** A value for [column]. */
data class ExpressionSqlArgument(val column: Column, val value: Any?)

/**
 * Builds the SQL text of a statement for [db]. When [prepared], values go in as `?` placeholders and are
 * collected in [args]; otherwise they are written inline, as their column types spell them.
 */
class QueryBuilder(val db: Database, val prepared: Boolean = true) {
    private val internalBuilder = StringBuilder()
    private val _args = mutableListOf<SqlArgument>()

    val args: List<SqlArgument> get() = _args

    operator fun invoke(body: QueryBuilder.() -> Unit): Unit = body()

    fun append(value: Char): QueryBuilder = apply { internalBuilder.append(value) }

    fun append(value: String): QueryBuilder = apply { internalBuilder.append(value) }

    fun append(value: Expression): QueryBuilder = apply { value.toQueryBuilder(this) }

    /** Appends each of [values]: expressions render themselves, anything else is written as text. */
    fun append(vararg values: Any): QueryBuilder = apply {
        values.forEach {
            when (it) {
                is Expression -> append(it)
                is Char -> append(it)
                else -> append(it.toString())
            }
        }
    }

    operator fun String.unaryPlus(): QueryBuilder = append(this)

    operator fun Char.unaryPlus(): QueryBuilder = append(this)

    operator fun Expression.unaryPlus(): QueryBuilder = append(this)

    /** Appends the elements, [separator] between them, each by [append]. */
    fun <T> Iterable<T>.appendTo(
        separator: String = ", ",
        prefix: String = "",
        postfix: String = "",
        append: QueryBuilder.(T) -> Unit,
    ) = appendTo(this@QueryBuilder, separator, prefix, postfix, append)

    fun <T> appendTo(items: Iterable<T>, separator: String = ", ", append: QueryBuilder.(T) -> Unit) =
        items.appendTo(this, separator, transform = append)

    /** Appends [value] for [sqlType]: a placeholder when prepared, the value as text otherwise. */
    fun registerArgument(sqlType: IColumnType, argument: Any?) {
        if (prepared) {
            _args.add(SqlArgument(sqlType, argument))
            append('?')
        } else {
            append(sqlType.valueToString(argument, db))
        }
    }

    fun registerArgument(column: Column, argument: Any?) = registerArgument(column.columnType, argument)

    /** Writes [value] inline, as [column]'s type spells it. */
    fun appendArgument(column: Column, value: Any?) {
        append(column.columnType.valueToString(value, db))
    }

    /** [name] as a quoted identifier. */
    fun quoteIdentifier(name: String): String = db.identifierManager.quote(name)

    @JvmName("quoteIdentifierOf")
    fun String.quoteIdentifier(): String = quoteIdentifier(this)

    override fun toString(): String = internalBuilder.toString()
}

/** Appends the elements to [builder], [separator] between them, each by [transform]. */
fun <T> Iterable<T>.appendTo(
    builder: QueryBuilder,
    separator: String = ", ",
    prefix: String = "",
    postfix: String = "",
    transform: QueryBuilder.(T) -> Unit,
): QueryBuilder = builder.apply {
    append(prefix)
    forEachIndexed { index, element ->
        if (index > 0) append(separator)
        transform(element)
    }
    append(postfix)
}

/** Appends each of [values] to [builder]. */
fun append(builder: QueryBuilder, vararg values: Any): QueryBuilder = builder.append(*values)
