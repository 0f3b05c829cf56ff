/*
 * Turns a primitive expression value into the SQL builder literal for its type.
 */
package ai.garrovio.backend.db.common.expressions

import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.booleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.expressions.graph.values.PrimitiveValue
import ai.garrovio.types.graph.expression.PrimitiveType

fun PrimitiveValue.getLiteralValue(): Literal {
    // Each cast has to match the type tag: an Integer value must be a Long and a Float a Double,
    // or the cast throws ClassCastException. Other primitive types, such as Date, throw in the
    // else branch.
    return when (type) {
        PrimitiveType.Integer -> longLiteral(value as Long)
        PrimitiveType.String -> stringLiteral(value as String)
        PrimitiveType.Float -> doubleLiteral(value as Double)
        PrimitiveType.Boolean -> booleanLiteral(value as Boolean)
        else -> {
            throw IllegalStateException("Primitive type values '$type' is not supported")
        }
    }
}
