package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider

interface IExpressionBuilder {

    infix fun Expression.eq(t: Expression?): Op =
        if (t == null) isNull() else EqOp(this, t)

    /** Compares two expressions and returns `true` if the expression [t] is distinct from this expression */
    infix fun Expression.neq(t: Expression?): Op =
        if (t == null) isNotNull() else NeqOp(this, t)

    /** Checks if this expression's value is less than the specified [t] expression. */
    infix fun Expression.less(t: Expression): LessOp = LessOp(this, t)

    /** Checks if this expression's value is less or equal than the specified [t] expression. */
    infix fun Expression.lessEq(t: Expression): LessEqOp = LessEqOp(this, t)

    /** Checks if this expression's value is greater than the specified [t] expression. */
    infix fun Expression.greater(t: Expression): GreaterOp = GreaterOp(this, t)

    /** Checks if this expression's value is greater or equal than the specified [t] expression. */
    infix fun Expression.greaterEq(t: Expression): GreaterEqOp = GreaterEqOp(this, t)

    /** Checks if this expression's value is between the two specified values. */
    fun Expression.between(from: Expression, to: Expression): Between =
        Between(this, from, to)

    fun Expression.isNull(): IsNullOp = IsNullOp(this)

    fun Expression.isNotNull(): IsNotNullOp = IsNotNullOp(this)

    infix operator fun Expression.plus(t: Expression): PlusOp = PlusOp(this, t)

    infix operator fun Expression.minus(t: Expression): MinusOp = MinusOp(this, t)

    infix operator fun Expression.times(t: Expression): TimesOp = TimesOp(this, t)

    infix operator fun Expression.div(t: Expression): DivideOp = DivideOp(this, t)

    operator fun Expression.rem(t: Expression): ModOp = ModOp(this, t)

    infix fun Expression.mod(t: Expression): ModOp = rem(t)

    // Function Expressions

    fun concat(vararg expr: Expression): Concat = Concat("", *expr)

    fun concat(separator: String = "", expr: List<Expression>): Concat =
        Concat(separator, *expr.toTypedArray())

    // Special Operators

    infix fun Expression.like(pattern: String): LikeOp = LikeOp(this, stringParam(pattern))

    // Same as the infix like method, without a match mode.
    infix fun Expression.match(pattern: String): Op =
        this.match(pattern, null)

    // No dialect here has a match mode, so a match is the like of the pattern.
    fun Expression.match(pattern: String, mode: FunctionProvider.MatchMode?): Op =
        like(pattern)

    infix fun Expression.notLike(pattern: String): NotLikeOp =
        NotLikeOp(this, stringParam(pattern))

    fun coalesce(expr: Expression, alternate: Expression): Coalesce =
        Coalesce(expr, alternate)

    fun Expression.wrap(value: Any): Expression = when (value) {
        is Expression -> value
        is Boolean -> booleanParam(value)
        is Byte -> byteParam(value)
        is Short -> shortParam(value)
        is Int -> intParam(value)
        is Long -> longParam(value)
        is Float -> floatParam(value)
        is Double -> doubleParam(value)
        else -> QueryParameter(value, VarCharColumnType.nullable)
    }

    fun asLiteral(value: Any?): Literal = when (value) {
        is Boolean -> booleanLiteral(value)
        is Int -> intLiteral(value)
        is Long -> longLiteral(value)
        is Float -> floatLiteral(value)
        is Double -> doubleLiteral(value)
        is String -> stringLiteral(value)
        is ByteArray -> stringLiteral(value.toString(Charsets.UTF_8))
        else -> Literal(value, VarCharColumnType.nullable)
    }
}
