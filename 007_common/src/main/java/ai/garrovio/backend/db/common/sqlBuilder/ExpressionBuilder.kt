/*
 * Forwards each call to the infix or operator form of the same operator, with expr as the left
 * operand, so each function returns exactly what `expr op t` returns. The @JvmName on each
 * function gives Java callers a name ending in Of.
 */
package ai.garrovio.backend.db.common.sqlBuilder

/**
 * The operators of [IExpressionBuilder], and the same operators taking both operands as arguments
 * (`ExpressionBuilder.eq(a, b)` for `a eq b`).
 */
object ExpressionBuilder : IExpressionBuilder {
    /**
     * t may be null only for eq and neq, and it is passed on as it is.
     */
    @JvmName("eqOf")
    fun eq(expr: Expression, t: Expression?): Op = expr eq t
    @JvmName("neqOf")
    fun neq(expr: Expression, t: Expression?): Op = expr neq t
    @JvmName("lessOf")
    fun less(expr: Expression, t: Expression): LessOp = expr less t
    @JvmName("lessEqOf")
    fun lessEq(expr: Expression, t: Expression): LessEqOp = expr lessEq t
    @JvmName("greaterOf")
    fun greater(expr: Expression, t: Expression): GreaterOp = expr greater t
    @JvmName("greaterEqOf")
    fun greaterEq(expr: Expression, t: Expression): GreaterEqOp = expr greaterEq t
    @JvmName("plusOf")
    fun plus(expr: Expression, t: Expression): PlusOp = expr + t
    @JvmName("minusOf")
    fun minus(expr: Expression, t: Expression): MinusOp = expr - t
    @JvmName("timesOf")
    fun times(expr: Expression, t: Expression): TimesOp = expr * t
    @JvmName("divOf")
    fun div(expr: Expression, t: Expression): DivideOp = expr / t
    @JvmName("remOf")
    fun rem(expr: Expression, t: Expression): ModOp = expr % t
    @JvmName("isNotNullOf")
    fun isNotNull(expr: Expression): IsNotNullOp = expr.isNotNull()
}
