/*
 * Converts an array expression to JSON by passing the first parameter's SQL expression to the
 * PostgreSQL provider's arrayToJson builder.
 */
package ai.garrovio.backend.db.postgresql.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ArrayToJsonFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Only params[0] is read, and flowSettings is unused; an empty parameter list throws
        // IndexOutOfBoundsException.
        return PostgreSQLFunctionProvider.arrayToJson(params[0].expression)
    }
}
