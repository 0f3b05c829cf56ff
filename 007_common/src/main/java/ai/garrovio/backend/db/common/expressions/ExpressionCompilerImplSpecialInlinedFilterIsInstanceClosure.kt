package ai.garrovio.backend.db.common.expressions

import ai.garrovio.expressions.functions.user.UserFunctionDeclaration

/** Predicate used to keep only [UserFunctionDeclaration] elements. */
object ExpressionCompilerImplSpecialInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is UserFunctionDeclaration
    }
}
