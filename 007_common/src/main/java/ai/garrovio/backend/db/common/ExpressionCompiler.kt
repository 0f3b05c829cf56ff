/*
 * Declares a compiler that turns a typed expression into a CompiledExpression, using a
 * ResolveTable to look up columns by name and exposing the function table, constant calculator and
 * function provider it relies on.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.user.UserFunction
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.types.graph.settings.flow.FlowSettings

interface ExpressionCompiler {

    val functionImpls: FunctionImplTable

    val constantCalculator: ConstantCalculator

    val functionProvider: FunctionProvider

    /**
     * Optional arguments default to empty or off; usedNames is mutable, so a caller that passes
     * its own set shares it across calls.
     */
    fun toSqlExpression(
        resolveTable: ResolveTable,
        sourceTable: Table?,
        expr: TypedGarrovioExpression,
        flowSettings: FlowSettings,
        staticReplacements: Map<String, Expression> = emptyMap(),
        aggregationConfig: AggregationConfig = emptyConfig,
        dontOptimize: Boolean = false,
        usedNames: MutableSet<String> = mutableSetOf(),
        targetTable: Table? = null,

    ): CompiledExpression

    fun compileUserFunction(userFunction: UserFunction, flowSettings:FlowSettings)
}
