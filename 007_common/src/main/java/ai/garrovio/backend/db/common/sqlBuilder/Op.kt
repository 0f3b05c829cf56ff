package ai.garrovio.backend.db.common.sqlBuilder

abstract class Op : Expression() {
    companion object {
        /**
         * Creates an operator by running [op] on [ExpressionBuilder].
         */
        inline fun build(op: ExpressionBuilder.() -> Op): Op = ExpressionBuilder.op()
    }
}
