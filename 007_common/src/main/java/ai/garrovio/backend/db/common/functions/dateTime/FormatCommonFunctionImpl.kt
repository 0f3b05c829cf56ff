/*
 * Turns a format call into the dialect's format expression, formatting the first parameter with
 * the code the constant calculator maps from the second.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

internal open class FormatCommonFunctionImpl(private val functionProvider: FunctionProvider,
                                             private val constantCalculator: ConstantCalculator) : FunctionImplBase {

    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // At least two parameters are required, and a format that cannot be mapped throws
        // IllegalStateException while the SQL is built, not when the query runs.
        return functionProvider.format(params[0].expression, checkNotNull(constantCalculator.mapFormatCode(params[1].expression)) { "Format not supported." })
    }

}
