/*
 * Rewrites an expression through applyRule, swapping each node found as a key in the substitution
 * map for its mapped expression and keeping every other node unchanged.
 */
package ai.garrovio.backend.db.common.functions.user

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType

fun Expression.substituteFunctionArguments(substitution: Map<UserFunctionArgument, ExpressionWithType>): Expression {
    return this.applyRule {
        if(substitution.containsKey(it))
            substitution[it]?.expression!!
        else
            it
    }
}
