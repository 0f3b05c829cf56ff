/*
 * Holds one instance of each common aggregate implementation, all built over the single
 * FunctionProvider passed to the constructor. Most conditional forms reuse their plain
 * implementation by wrapping it in AggregationWithFilterImplBase. They therefore emit the same
 * SQL, restricted by a filter condition. Callers pick the member that matches the function they
 * register.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider

public open class AggregationCommonImpls(functionProvider: FunctionProvider) {
    public val arrayImpl: FunctionImplBase = ArrayCommonFunctionImpl(functionProvider)
    /**
     * This initializer reads arrayImpl. Property initializers run in declaration order, so each
     * plain implementation must stay declared above the conditional form that wraps it.
     */
    public val arrayIfImpl: FunctionImplBase = AggregationWithFilterImplBase(arrayImpl)

    public val anyImpl: FunctionImplBase = AnyCommonFunctionImpl(functionProvider)
    public val anyIfImpl: FunctionImplBase = AggregationWithFilterImplBase(anyImpl)

    public val avgImpl: FunctionImplBase = AvgCommonFunctionImpl(functionProvider)
    public val avgIfImpl: FunctionImplBase = AggregationWithFilterImplBase(avgImpl)

    /**
     * The count implementations are singleton objects that take no FunctionProvider. countIf uses
     * its own object instead of the filter wrapper.
     */
    public val countImpl: FunctionImplBase = CountCommonFunctionImpl
    public val countAImpl: FunctionImplBase = CountACommonFunctionImpl
    public val countIfImpl: FunctionImplBase = CountIfCommonFunctionImpl
    public val countUniqueImpl: FunctionImplBase = CountUniqueCommonFunctionImpl

    public val maxImpl: FunctionImplBase = MaxCommonFunctionImpl(functionProvider)
    public val maxIfImpl: FunctionImplBase = AggregationWithFilterImplBase(maxImpl)

    public val medianImpl: FunctionImplBase = MedianCommonFunctionImpl(functionProvider)
    public val medianIfImpl: FunctionImplBase = AggregationWithFilterImplBase(medianImpl)

    public val minImpl: FunctionImplBase = MinCommonFunctionImpl(functionProvider)
    public val minIfImpl: FunctionImplBase = AggregationWithFilterImplBase(minImpl)

    public val modeImpl: FunctionImplBase = ModeCommonFunctionImpl(functionProvider)
    public val modeIfImpl: FunctionImplBase = AggregationWithFilterImplBase(modeImpl)

    public val percentileImpl: FunctionImplBase = PercentileCommonFunctionImpl

    public val quartileImpl: FunctionImplBase = QuartileCommonFunctionImpl(functionProvider)

    public val stdDevImpl: FunctionImplBase = StdDevCommonFunctionImpl(functionProvider)
    /**
     * The conditional forms of standard deviation and variance use their own classes built from
     * the provider. They do not wrap the plain implementation.
     */
    public val stdDevIfImpl: FunctionImplBase = StdDevIfCommonFunctionImpl(functionProvider)

    public val sumImpl: FunctionImplBase = SumCommonFunctionImpl(functionProvider)
    public val sumIfImpl: FunctionImplBase = AggregationWithFilterImplBase(sumImpl)
    public val sumProductImpl: FunctionImplBase = SumProductCommonFunctionImpl(functionProvider)

    public val varianceImpl: FunctionImplBase = VarianceCommonFunctionImpl(functionProvider)
    public val varianceIfImpl: FunctionImplBase = VarianceIfCommonFunctionImpl(functionProvider)
}
