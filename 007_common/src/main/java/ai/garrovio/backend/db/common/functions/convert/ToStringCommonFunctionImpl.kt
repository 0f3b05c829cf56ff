/*
 * Builds the SQL expression that renders a value as a string. The first extra parameter is an
 * optional format. The value is first passed through the dialect's toString, and that result is
 * then adjusted by type. Booleans are lowercased. Floats can switch to a comma decimal separator.
 * Date, Time and DateTime values with a format are delegated to the injected format
 * implementation. The replace and format implementations are supplied by the caller, so their
 * dialect behaviour comes from outside this class.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhen
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.LowerCase
import ai.garrovio.backend.db.common.sqlBuilder.commaStringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.withType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToStringCommonFunctionImpl(
    private val formatFunctionImpl: FunctionImplBase,
    private val replaceFunctionImpl: FunctionImplBase,
    private val functionProvider: FunctionProvider
) : ConversionFunctionImplBase {
    companion object {
        /**
         * These are the three types whose format parameter is handed to the format implementation
         * instead of being ignored.
         */
        private val dateTypesSet = setOf(PrimitiveType.Date, PrimitiveType.Time, PrimitiveType.DateTime)
    }

    override val targetType: ExpressionType = PrimitiveType.String
    override val defaultParameterIndex: Int = 2

    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // A format given as a NULL literal counts as no format
        val format = otherParams.firstOrNull()?.takeIf { it.expression !is Null }

        // Every branch falls back to this plain conversion, so it is built once up front.
        val stringExpr = functionProvider.toString(valueParam.expression)

        var expression = when (valueParam.type) {
            PrimitiveType.Boolean -> LowerCase(stringExpr)
            PrimitiveType.Float -> {
                if (format != null) {
                    // The format is an expression, so the comparison happens in SQL at query time.
                    // Because it is lowercased first, a format written in any letter case matches
                    // commaStringLiteral.
                    val caseExpr = CaseWhen(LowerCase(format.expression)).apply {
                        // On a match, every "." in the converted number becomes ",". For example,
                        // 3.5 renders as 3,5.
                        When(
                            commaStringLiteral,
                            replaceFunctionImpl.build(
                                listOf(
                                    ExpressionWithType(stringExpr, PrimitiveType.String),
                                    withType(stringLiteral(".")),
                                    withType(stringLiteral(",")),
                                    withType(trueBooleanLiteral),
                                    withType(trueBooleanLiteral)
                                ),
                                flowSettings
                            )
                        )
                    }
                    // Any format that does not match, including one that is NULL at query time,
                    // falls through to the unchanged string.
                    CaseWhenElse(caseExpr, stringExpr)
                } else {
                    stringExpr
                }
            }
            in dateTypesSet -> {
                if (format != null) {
                    // A format the format implementation cannot build does not fail the whole
                    // conversion, because any exception here degrades to the plain string form.
                    try {
                        formatFunctionImpl.build(listOf(valueParam, format), flowSettings)
                    } catch (e: Exception) {
                        stringExpr
                    }
                } else {
                    stringExpr
                }
            }
            else -> stringExpr
        }

        return expression
    }
}
