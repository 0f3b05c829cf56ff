/*
 * A function object that can be passed wherever code needs to map a user function declaration to
 * its function.
 */
package ai.garrovio.backend.db.common.expressions

import ai.garrovio.expressions.functions.user.UserFunction
import ai.garrovio.expressions.functions.user.UserFunctionDeclaration

/** Property reference to [UserFunctionDeclaration.function]. */
internal object ExpressionCompilerImplClosure : (UserFunctionDeclaration) -> UserFunction {
    override fun invoke(receiver: UserFunctionDeclaration): UserFunction {
        return receiver.function
    }
}
