/*
 * Expands a call to a compiled user function by pairing its argument placeholders with the call's
 * parameters by position and substituting them into the compiled body.
 */
package ai.garrovio.backend.db.common.functions.user

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class UserFunctionImpl(val userFunction: CompiledUserFunction): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // zip stops at the shorter list, so extra parameters are dropped and unmatched
        // placeholders remain, which then throw when rendered.
        val substitution = userFunction.compiledArguments.zip(params).toMap()

        return userFunction.compiledBody.substituteFunctionArguments(substitution)
    }
}
