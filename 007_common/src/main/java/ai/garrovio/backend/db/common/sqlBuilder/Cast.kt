/*
 * Pairs an expression with its column type and, when writing SQL, asks the dialect's function
 * provider for a cast only if a target type exists and differs from that column type. Otherwise
 * the inner expression is written as is. Nullability and side effects are taken from the wrapped
 * expression.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.types.graph.expression.ExpressionType

/**
 * Represents a SQL expression that casts [expr] as a different column type, if necessary.
 *
 * @param targetType The new column type that [expr] will be transformed to.
 */
class Cast(val expr: ExpressionWithType, val targetType: IColumnType?) : Function() {
  override val nullable: Boolean = expr.expression.nullable

  override val hasSideEffects: Boolean = expr.expression.hasSideEffects

  constructor(expr: Expression, targetType: IColumnType?) : this(ExpressionWithType(expr, null), targetType)

  constructor(expr: Expression, targetType: ExpressionType) : this(ExpressionWithType(expr, null), exprTypeToColumnType(targetType, true))

  constructor(expr: ExpressionWithType, targetType: ExpressionType) : this(expr, exprTypeToColumnType(targetType, true))

  override fun toQueryBuilder(queryBuilder: QueryBuilder) {
    // A null target, or a target equal to the current column type, skips the cast.
    if (targetType != null && expr.columnType != targetType) {
      queryBuilder.db.dialect.functionProvider.cast(expr, targetType, queryBuilder)
    } else {
      queryBuilder {
        append(expr.expression)
      }
    }
  }

  override fun equalTo(other: Any?): Boolean {
    // Matches on the inner expression, its column type and the target; otherwise it defers to the
    // base comparison.
    return (other is Cast) && expr.expression.equalTo(other.expr.expression) && expr.columnType == other.expr.columnType && targetType == other.targetType || super.equalTo(other)
  }

  /**
   * The transformer rewrites the wrapped expression, and the target type is kept.
   */
  override fun copyWith(transformer: (Expression) -> Expression): Expression {
    return Cast(expr.copyWith(transformer), targetType)
  }

  /**
   * Only the inner expression is visited, because the target type holds no sub-expression.
   */
  override fun forEachSubExpression(transformer: (Expression) -> Unit) {
    transformer(expr.expression)
  }

  override fun toString(): String {
    return "Cast($expr as $targetType)"
  }
}
