/*
 * Builds the SQL flag fragment for case sensitivity: the empty string literal when matching is
 * case sensitive, and the literal "i" when it is not.
 */
package ai.garrovio.backend.db.common.functions

import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral

val caseInsensitiveLiteral = stringLiteral("i")


/**
 * Returns true only for a Literal whose value is exactly true and false for any other Literal. It
 * returns null for a non-literal, whose answer is known only at run time.
 */
fun isCaseSensitiveExpressionUnwrap(
    caseSensitiveParameter: Expression
): Boolean? =
    if (caseSensitiveParameter is Literal) caseSensitiveParameter.value == true else null

fun isCaseSensitiveExpression(
    caseSensitiveParameter: Expression
): Expression {
    val caseSensitiveAnswer = isCaseSensitiveExpressionUnwrap(caseSensitiveParameter)
    return when (caseSensitiveAnswer) {
        true -> SQLLiteralConstants.emptyStringLiteral
        false -> caseInsensitiveLiteral
        // For a non-literal parameter, emits a CASE that yields the empty string when the
        // parameter is true at run time and "i" otherwise.
        null -> CaseWhenElse(
            listOf(caseSensitiveParameter to SQLLiteralConstants.emptyStringLiteral),
            caseInsensitiveLiteral
        )
    }
}
