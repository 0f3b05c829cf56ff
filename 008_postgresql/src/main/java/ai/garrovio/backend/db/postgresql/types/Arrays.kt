/*
 * Adds Exposed helpers for PostgreSQL text arrays: declaring a text[] column, testing whether a
 * string equals any element, testing overlap with a set, and wrapping a subquery as an array
 * expression.
 */
package ai.garrovio.backend.db.postgresql.types

import java.io.Serializable

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.EqOp
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.ExpressionWithColumnType
import org.jetbrains.exposed.v1.core.CustomStringFunction
import org.jetbrains.exposed.v1.core.IColumnType
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.QueryParameter
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.append
import org.jetbrains.exposed.v1.core.stringLiteral
import org.jetbrains.exposed.v1.jdbc.Query

fun Table.textArray(name: String, size: Int? = null): Column<Array<String>> = registerColumn(name, ArrayColumnType<String>(size))


/**
 * Renders as 'value' = ANY(column), which is true when the string matches some element.
 */
infix fun String.equalsAny(other: Expression<Array<String>>): EqOp = stringLiteral(this) eqAny other


/**
 * Renders ANY(expression) for use on the right side of a comparison.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Serializable> any(expression: Expression<Array<T>>): ExpressionWithColumnType<String> = CustomStringFunction("ANY", expression) as ExpressionWithColumnType<String>

private infix fun <T : Serializable> Expression<T>.eqAny(other: Expression<Array<T>>): EqOp = EqOp(this, any(other))

/**
 * Renders column && parameter, with the set bound as one text array, and is true when the two
 * share an element, so an empty set never matches.
 */
infix fun Expression<Array<String>>.areIntersect(other: Set<String>): IntersectOp =
    IntersectOp(this, QueryParameter(other.toTypedArray(), ArrayColumnType<String>()))

fun <T> Query.asArrayField(alias: String): ExpressionWithColumnType<Array<T>> =
    object : ExpressionWithColumnType<Array<T>>() {
        // Produces ARRAY(subquery) followed by the alias.
        override fun toQueryBuilder(queryBuilder: QueryBuilder) {
            queryBuilder {
                append("ARRAY(")
                this@asArrayField.prepareSQL(queryBuilder)
                append(") ", alias)
            }
        }

        override val columnType: IColumnType<Array<T>>
            get() = ArrayColumnType()
    }
