/*
 * Represents a named, typed placeholder for a user function's argument inside a compiled body. It
 * has no sub-expressions and must be substituted before SQL is produced, because rendering it
 * throws. It reports itself as nullable and free of side effects, and its column type is derived
 * from the argument type, falling back to text.
 */
package ai.garrovio.backend.db.common.functions.user

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithColumnType
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithName
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.textColumnType
import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.types.graph.expression.ExpressionType

class UserFunctionArgument(val argumentName: String, val type: ExpressionType): ExpressionWithColumnType(), ExpressionWithName<UserFunctionArgument> {
    /**
     * Uses single(), so a FunctionArgument whose typeSet does not hold exactly one type throws
     * here.
     */
    constructor(functionArgument: FunctionArgument): this(functionArgument.name, functionArgument.typeSet.single())

    override val nullable: Boolean
        get() = true
    override val hasSideEffects: Boolean
        get() = false

    override val columnType by lazy { exprTypeToColumnType(type, true)?: textColumnType }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        throw IllegalStateException("User function was called without arguments supplied")
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return this
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {

    }

    override fun equalTo(other: Any?): Boolean {
        // Two placeholders with the same name and type count as equal even when they are distinct
        // objects.
        return (other is UserFunctionArgument && argumentName == other.argumentName && type == other.type) || super.equalTo(other)
    }

    override val logicalName: String
        get() = argumentName

    override fun toString(): String {
        return argumentName
    }
}
