/*
 * Wraps a typed expression in a cast to a target column type, leaving the cast syntax to the
 * database dialect's function provider. Nullability and side effects come from the inner
 * expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class Convert(
    val expr: ExpressionWithType,
    val targetType: IColumnType
) : Function() {

    override val nullable: Boolean = expr.expression.nullable

    override val hasSideEffects: Boolean = expr.expression.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        // Only a type mismatch reaches the dialect, so the SQL form of the cast can differ between
        // databases.
        if (expr.type != targetType) {
            queryBuilder.db.dialect.functionProvider.convert(expr.expression, targetType, queryBuilder)
        } else {
            // Already of the target type, so no conversion is emitted
            queryBuilder { append(expr.expression) }
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return Convert(expr.copyWith(transformer), targetType)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr.expression)
    }

    override fun equalTo(other: Any?): Boolean {
        // Since && binds tighter than ||, this is true when expression, source type and target
        // type all match, or else when the base equalTo agrees.
        return other is Convert && this.expr.expression.equalTo(other.expr.expression) && this.expr.type == other.expr.type && this.targetType == other.targetType || super.equalTo(other)
    }

    override fun toString() = "Convert($expr as $targetType)"
}
