/*
 * Converts a value to a boolean expression through the conversion base, with the default in
 * parameter 1. Booleans pass through, and constant strings are resolved at build time against
 * BooleanConstants. Other string expressions become a CASE over the lowercased value, and integers
 * and floats are compared with zero. Every other type gives a NULL boolean.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.falseBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.lowerCase
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToBooleanCommonFunctionImpl() : ConversionFunctionImplBase {
    override val targetType: ExpressionType get() = PrimitiveType.Boolean
    /**
     * These string-literal-to-boolean-literal pairs become the CASE branches and are built once
     * for each instance from BooleanConstants.
     */
    private val trueStrings = BooleanConstants.trueValues.map { stringLiteral(it) to trueBooleanLiteral }
    private val falseStrings = BooleanConstants.falseValues.map { stringLiteral(it) to falseBooleanLiteral }

    override val defaultParameterIndex: Int get() = 1

    /**
     * This typed NULL is the CASE fallback for unrecognised strings and also the result for
     * unsupported types.
     */
    private val defaultResult = Cast(Null, PrimitiveType.Boolean)

    override fun buildInternal(valueParam: ExpressionWithType, otherParams: Array<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val value = valueParam.expression
        return when (valueParam.type) {
            PrimitiveType.Boolean ->
                value

            PrimitiveType.String -> {
                // Constant strings are resolved directly, anything else is matched in SQL
                (value as? Literal)?.value.run { (this as? String)?.lowercase() }?.let { constStr ->
                    if (BooleanConstants.trueValues.any { it == constStr }) return@let trueBooleanLiteral
                    if (BooleanConstants.falseValues.any { it == constStr }) return@let falseBooleanLiteral
                    // A constant that matches neither list returns null here and so falls through
                    // to the SQL CASE below.
                    null
                } ?: CaseWhenElse(
                    trueStrings + falseStrings,
                    defaultResult,
                    lowerCase(value)
                )
            }

            // Integers become value <> 0, so 5 gives true and 0 gives false.
            PrimitiveType.Integer ->
                ExpressionBuilder.neq(value, longLiteral(0L))

            // Floats are compared with 0.0 the same way, so -0.5 gives true and 0.0 gives false.
            PrimitiveType.Float ->
                ExpressionBuilder.neq(value, doubleLiteral(0.0))

            else -> defaultResult
        }
    }
}
