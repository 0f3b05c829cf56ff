@file:JvmName("OpKt")

package ai.garrovio.backend.db.common.sqlBuilder

fun not(op: Expression): Op = NotOp(op)

/**
 * Combines this expression and [op] into a single [AndOp], flattening operands that already are [AndOp]s.
 */
infix fun Expression.and(op: Expression): Op = when {
    this is AndOp && op is AndOp -> AndOp(this.expressions + op.expressions)
    this is AndOp -> AndOp(this.expressions + op)
    op is AndOp -> AndOp(ArrayList<Expression>(op.expressions.size + 1).also {
        it.add(this)
        it.addAll(op.expressions)
    })
    else -> AndOp(listOf(this, op))
}

infix fun Expression.or(op: Expression): Op = when {
    this is OrOp && op is OrOp -> OrOp(this.expressions + op.expressions)
    this is OrOp -> OrOp(this.expressions + op)
    op is OrOp -> OrOp(ArrayList<Expression>(op.expressions.size + 1).also {
        it.add(this)
        it.addAll(op.expressions)
    })
    else -> OrOp(listOf(this, op))
}

/**
 * Returns the logical AND of this list or throws an error if empty.
 *
 * This is equivalent to piece-wise `AND` (`&&`) on each successive element.
 *
 * @throws UnsupportedOperationException if this collection is empty.
 */
fun List<Op>.compoundAnd(): Op {
    return this.reduce { and, next -> and and next }
}

fun List<Op>.compoundOr(): Op {
    return this.reduce { or, next -> or or next }
}
