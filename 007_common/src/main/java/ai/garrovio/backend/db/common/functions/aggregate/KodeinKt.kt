/*
 * Gathers every aggregation implementation held by an AggregationCommonImpls instance and pairs
 * each with its function descriptor in a caller-supplied registry set. The set is changed in
 * place, so the caller owns it and sees the new entries after the call. The JvmName annotation
 * gives the compiled class for this file's top-level functions the name KodeinKt.
 */
@file:JvmName("KodeinKt")

package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.registerFunctionImpl
import ai.garrovio.expressions.functions.aggregation.AnyFunction
import ai.garrovio.expressions.functions.aggregation.AnyIfFunction
import ai.garrovio.expressions.functions.aggregation.AvgFunction
import ai.garrovio.expressions.functions.aggregation.AvgIfFunction
import ai.garrovio.expressions.functions.aggregation.CountAFunction
import ai.garrovio.expressions.functions.aggregation.CountFunction
import ai.garrovio.expressions.functions.aggregation.CountUniqueFunction
import ai.garrovio.expressions.functions.aggregation.MaxFunction
import ai.garrovio.expressions.functions.aggregation.MaxIfFunction
import ai.garrovio.expressions.functions.aggregation.MedianFunction
import ai.garrovio.expressions.functions.aggregation.MedianIfFunction
import ai.garrovio.expressions.functions.aggregation.MinFunction
import ai.garrovio.expressions.functions.aggregation.MinIfFunction
import ai.garrovio.expressions.functions.aggregation.ModeFunction
import ai.garrovio.expressions.functions.aggregation.ModeIfFunction
import ai.garrovio.expressions.functions.aggregation.PercentileFunction
import ai.garrovio.expressions.functions.aggregation.QuartileFunction
import ai.garrovio.expressions.functions.aggregation.StdDevFunction
import ai.garrovio.expressions.functions.aggregation.StdDevIfFunction
import ai.garrovio.expressions.functions.aggregation.SumFunction
import ai.garrovio.expressions.functions.aggregation.SumIfFunction
import ai.garrovio.expressions.functions.aggregation.SumProductFunction
import ai.garrovio.expressions.functions.aggregation.VarianceFunction
import ai.garrovio.expressions.functions.aggregation.VarianceIfFunction

import java.util.HashSet

/**
 * As an extension, this compiles to a static method that takes the AggregationCommonImpls receiver
 * as its first argument. Each impl property read below, such as anyImpl or sumIfImpl, comes from
 * that receiver, so one registry can be filled from whichever AggregationCommonImpls instance is
 * passed in.
 */
fun AggregationCommonImpls.register(registry: HashSet<FunctionImpl>) {
    // Inside apply, registry is the receiver for the block, and apply returns that same set. The
    // block makes 24 registerFunctionImpl calls, one for each descriptor and property pair.
    registry.apply {
        // The plain and If forms are separate pairs, so AnyFunction and AnyIfFunction each resolve
        // to their own implementation property.
        registerFunctionImpl(AnyFunction, anyImpl)
        registerFunctionImpl(AnyIfFunction, anyIfImpl)
        registerFunctionImpl(AvgFunction, avgImpl)
        registerFunctionImpl(AvgIfFunction, avgIfImpl)
        // CountFunction, CountAFunction and CountUniqueFunction each map to a distinct property
        // rather than to one shared counting implementation.
        registerFunctionImpl(CountFunction, countImpl)
        registerFunctionImpl(CountAFunction, countAImpl)
        registerFunctionImpl(CountUniqueFunction, countUniqueImpl)
        registerFunctionImpl(MaxFunction, maxImpl)
        registerFunctionImpl(MaxIfFunction, maxIfImpl)
        registerFunctionImpl(MedianFunction, medianImpl)
        registerFunctionImpl(MedianIfFunction, medianIfImpl)
        registerFunctionImpl(MinFunction, minImpl)
        registerFunctionImpl(MinIfFunction, minIfImpl)
        registerFunctionImpl(ModeFunction, modeImpl)
        registerFunctionImpl(ModeIfFunction, modeIfImpl)
        // PercentileFunction and QuartileFunction are each registered once here, mapping to
        // percentileImpl and quartileImpl.
        registerFunctionImpl(PercentileFunction, percentileImpl)
        registerFunctionImpl(QuartileFunction, quartileImpl)
        registerFunctionImpl(StdDevFunction, stdDevImpl)
        registerFunctionImpl(StdDevIfFunction, stdDevIfImpl)
        registerFunctionImpl(SumFunction, sumImpl)
        registerFunctionImpl(SumIfFunction, sumIfImpl)
        // SumProductFunction gets its own sumProductImpl, separate from sumImpl and sumIfImpl.
        registerFunctionImpl(SumProductFunction, sumProductImpl)
        registerFunctionImpl(VarianceFunction, varianceImpl)
        registerFunctionImpl(VarianceIfFunction, varianceIfImpl)
    }
}
