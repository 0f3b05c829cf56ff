package ai.garrovio.backend.db.common.sqlBuilder

/**
 * Represents an SQL operator that combines two or more expressions using `OR`, resulting in a [Boolean] value.
 */
class OrOp(
    expressions: List<Expression>
) : CompoundBooleanOp(" OR ", expressions) {
    override fun execute(expressions: List<Boolean>): Boolean = expressions.any { it }
    override fun copyWith(transformer: (Expression) -> Expression): Expression = OrOp(expressions.map(transformer))
}
