/*
 * Holds a user function together with its compiled argument placeholders and the body expression
 * built from them.
 */
package ai.garrovio.backend.db.common.functions.user

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.expressions.functions.user.UserFunction

data class CompiledUserFunction(val function: UserFunction, val compiledArguments: List<UserFunctionArgument>, val compiledBody: Expression)
