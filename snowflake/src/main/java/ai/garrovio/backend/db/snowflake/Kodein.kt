/*
 * Wires the Snowflake dialect into Kodein dependency injection: a lazily built set of
 * expression-function implementations, an expression compiler built from that set, and the
 * design-time execution database built from that compiler. Each piece is published as a
 * (ConnectorType, value) pair into a Kodein set binding, so several connector types can share one
 * set and consumers pick the Snowflake entry by key. The compiler binding reads the function set
 * back from the container, and the database binding reads the compiler, so both modules must be in
 * one container. The database is an eager singleton, so the whole chain is built when the
 * container starts.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.ExpressionCompilerImpl
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.common.functions.aggregate.register
import ai.garrovio.backend.db.common.functions.dateTime.register
import ai.garrovio.backend.db.common.functions.math.register
import ai.garrovio.backend.db.common.functions.primitive.AtCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.CoalesceCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IfCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsMissingCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsNullCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.RowNumCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.registerFunctionImpl
import ai.garrovio.backend.db.common.functions.string.register
import ai.garrovio.backend.db.snowflake.functions.ArrayToJsonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.CountMatchesRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.CountMatchesStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.DateAdd2FunctionImpl
import ai.garrovio.backend.db.snowflake.functions.DateDiff2FunctionImpl
import ai.garrovio.backend.db.snowflake.functions.DateTruncFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.EndsWithRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ExtractFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.FindMatchOfRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.FindMatchOfStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.FindMatchesOfRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.FindMatchesOfStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.NowFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ReplaceRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ReplaceStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.SnowflakeAggregations
import ai.garrovio.backend.db.snowflake.functions.SnowflakeDateTimes
import ai.garrovio.backend.db.snowflake.functions.SnowflakeMath
import ai.garrovio.backend.db.snowflake.functions.SnowflakeString
import ai.garrovio.backend.db.snowflake.functions.SplitByRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.SplitByStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.StartsWithRegexpFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.SubstringDelimiterFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.SubstringRegexpDelimiterFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToArrayFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToBooleanFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToDateFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToDateTimeFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToDecimalFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToIntegerFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToObjectFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.ToTimeFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.TodayFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.TruncFunctionImpl
import ai.garrovio.expressions.functions.aggregation.ArrayFunction
import ai.garrovio.expressions.functions.aggregation.ArrayIfFunction
import ai.garrovio.expressions.functions.aggregation.CountIfFunction
import ai.garrovio.expressions.functions.convert.ArrayToJsonFunction
import ai.garrovio.expressions.functions.convert.ToArrayFunction
import ai.garrovio.expressions.functions.convert.ToBooleanFunction
import ai.garrovio.expressions.functions.convert.ToDateFunction
import ai.garrovio.expressions.functions.convert.ToDateTimeFunction
import ai.garrovio.expressions.functions.convert.ToDecimalFunction
import ai.garrovio.expressions.functions.convert.ToIntegerFunction
import ai.garrovio.expressions.functions.convert.ToObjectFunction
import ai.garrovio.expressions.functions.convert.ToStringFunction
import ai.garrovio.expressions.functions.convert.ToTimeFunction
import ai.garrovio.expressions.functions.datetime.DateAdd2Function
import ai.garrovio.expressions.functions.datetime.DateDiff2Function
import ai.garrovio.expressions.functions.datetime.DateTruncFunction
import ai.garrovio.expressions.functions.datetime.NowFunction
import ai.garrovio.expressions.functions.datetime.TodayFunction
import ai.garrovio.expressions.functions.math.TruncFunction
import ai.garrovio.expressions.functions.primitive.AtFunction
import ai.garrovio.expressions.functions.primitive.CoalesceFunction
import ai.garrovio.expressions.functions.primitive.IfFunction
import ai.garrovio.expressions.functions.primitive.IsMissingFunction
import ai.garrovio.expressions.functions.primitive.IsNullFunction
import ai.garrovio.expressions.functions.primitive.RowNumFunction
import ai.garrovio.expressions.functions.string.CountMatchesRegexpFunction
import ai.garrovio.expressions.functions.string.CountMatchesStringFunction
import ai.garrovio.expressions.functions.string.EndsWithRegexpFunction
import ai.garrovio.expressions.functions.string.ExtractFunction
import ai.garrovio.expressions.functions.string.FindMatchOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchOfStringFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfStringFunction
import ai.garrovio.expressions.functions.string.ReplaceRegexpFunction
import ai.garrovio.expressions.functions.string.ReplaceStringFunction
import ai.garrovio.expressions.functions.string.SplitByRegexpFunction
import ai.garrovio.expressions.functions.string.SplitByStringFunction
import ai.garrovio.expressions.functions.string.StartsWithRegexpFunction
import ai.garrovio.expressions.functions.string.SubstringDelimiterFunction
import ai.garrovio.expressions.functions.string.SubstringRegexpDelimiterFunction
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.eagerSingleton
import org.kodein.di.inBindSet
import org.kodein.di.instance
import org.kodein.di.singleton

/** The functions of the expression language on Snowflake, each written through the dialect's [SnowflakeFunctionProvider]. */
private val snowflakeFunctions: Set<FunctionImpl> by lazy {
    // The initial capacity of 256 only sizes the hash table up front, and the set still grows past
    // it. The lazy block runs once, on first read, with lazy's default synchronized
    // initialisation, so concurrent first reads from the DI singletons below share one set.
    HashSet<FunctionImpl>(256).apply {
        // Functions common to all dialects. At is the only one here constructed with the Snowflake
        // function provider; the other five are passed as existing objects.
        registerFunctionImpl(AtFunction, AtCommonFunctionImpl(SnowflakeFunctionProvider))
        registerFunctionImpl(CoalesceFunction, CoalesceCommonFunctionImpl)
        registerFunctionImpl(IfFunction, IfCommonFunctionImpl)
        registerFunctionImpl(IsMissingFunction, IsMissingCommonFunctionImpl)
        registerFunctionImpl(IsNullFunction, IsNullCommonFunctionImpl)
        registerFunctionImpl(RowNumFunction, RowNumCommonFunctionImpl)

        // Each group starts with a bulk register call on its Snowflake object, then lists one by
        // one the functions of that group that have Snowflake-specific implementations.
        SnowflakeMath.register(this)
        registerFunctionImpl(TruncFunction, TruncFunctionImpl)

        // The string group follows the same pattern: a bulk register call, then the search, split,
        // replace and substring functions with Snowflake implementations of their own.
        SnowflakeString.register(this)
        registerFunctionImpl(CountMatchesStringFunction, CountMatchesStringFunctionImpl)
        registerFunctionImpl(CountMatchesRegexpFunction, CountMatchesRegexpFunctionImpl)
        registerFunctionImpl(EndsWithRegexpFunction, EndsWithRegexpFunctionImpl)
        registerFunctionImpl(ExtractFunction, ExtractFunctionImpl)
        registerFunctionImpl(FindMatchesOfRegexpFunction, FindMatchesOfRegexpFunctionImpl)
        registerFunctionImpl(FindMatchesOfStringFunction, FindMatchesOfStringFunctionImpl)
        registerFunctionImpl(FindMatchOfRegexpFunction, FindMatchOfRegexpFunctionImpl)
        registerFunctionImpl(FindMatchOfStringFunction, FindMatchOfStringFunctionImpl)
        registerFunctionImpl(ReplaceStringFunction, ReplaceStringFunctionImpl)
        registerFunctionImpl(ReplaceRegexpFunction, ReplaceRegexpFunctionImpl)
        registerFunctionImpl(SplitByStringFunction, SplitByStringFunctionImpl)
        registerFunctionImpl(SplitByRegexpFunction, SplitByRegexpFunctionImpl)
        registerFunctionImpl(StartsWithRegexpFunction, StartsWithRegexpFunctionImpl)
        registerFunctionImpl(SubstringDelimiterFunction, SubstringDelimiterFunctionImpl)
        registerFunctionImpl(SubstringRegexpDelimiterFunction, SubstringRegexpDelimiterFunctionImpl)

        SnowflakeDateTimes.register(this)
        registerFunctionImpl(DateTruncFunction, DateTruncFunctionImpl)
        registerFunctionImpl(DateAdd2Function, DateAdd2FunctionImpl)
        registerFunctionImpl(DateDiff2Function, DateDiff2FunctionImpl)
        registerFunctionImpl(TodayFunction, TodayFunctionImpl)
        registerFunctionImpl(NowFunction, NowFunctionImpl)

        SnowflakeAggregations.register(this)
        // Array, ArrayIf and CountIf are taken from members of SnowflakeAggregations rather than
        // from standalone implementation objects.
        registerFunctionImpl(ArrayFunction, SnowflakeAggregations.arrayImpl)
        registerFunctionImpl(ArrayIfFunction, SnowflakeAggregations.arrayIfImpl)
        registerFunctionImpl(CountIfFunction, SnowflakeAggregations.countIfImpl)

        // Conversions have no group call of their own here, so each one is registered
        // individually.
        registerFunctionImpl(ArrayToJsonFunction, ArrayToJsonFunctionImpl)
        registerFunctionImpl(ToArrayFunction, ToArrayFunctionImpl)
        registerFunctionImpl(ToBooleanFunction, ToBooleanFunctionImpl)
        registerFunctionImpl(ToDateFunction, ToDateFunctionImpl)
        registerFunctionImpl(ToDateTimeFunction, ToDateTimeFunctionImpl)
        registerFunctionImpl(ToIntegerFunction, ToIntegerFunctionImpl)
        registerFunctionImpl(ToDecimalFunction, ToDecimalFunctionImpl)
        registerFunctionImpl(ToObjectFunction, ToObjectFunctionImpl)
        registerFunctionImpl(ToStringFunction, ToStringFunctionImpl)
        registerFunctionImpl(ToTimeFunction, ToTimeFunctionImpl)
    }
}

/**
 * Contributes two entries keyed by ConnectorType.Snowflake: the function set and the compiler
 * built from it.
 */
val snowflakeModule = DI.Module("snowflakeModule") {
    // A set binding of connector-to-functions pairs. This module adds only the Snowflake pair, and
    // consumers turn the set into a map to pick theirs.
    inBindSet<Pair<ConnectorType, Set<FunctionImpl>>> {
        // singleton hands out the same pair each time. The set inside is the lazy property above,
        // so it is built on the first retrieval of this binding, not when the module is declared.
        add { singleton { ConnectorType.Snowflake to snowflakeFunctions } }
    }

    inBindSet<Pair<ConnectorType, ExpressionCompiler>> {
        add {
            singleton {
                // Pulls every contributed pair, not just this module's, and keys them by connector
                // type; if there are two pairs for Snowflake, toMap keeps the last one.
                // requireNotNull throws IllegalArgumentException with this message when no
                // Snowflake entry was bound.
                val functionImpls = requireNotNull(
                    instance<Set<Pair<ConnectorType, Set<FunctionImpl>>>>().toMap()[ConnectorType.Snowflake]
                ) { "Function impls for snowflake not found" }
                // The two trailing instance() arguments are resolved by type from the container,
                // so those bindings must exist too or retrieval of this compiler fails.
                ConnectorType.Snowflake to ExpressionCompilerImpl(
                    FunctionImplTable(functionImpls, instance()),
                    SnowflakeConstantCalculator,
                    SnowflakeFunctionProvider,
                    instance(),
                    instance(),
                )
            }
        }
    }
}

/**
 * Binds the ExecutionDB used at design time to a Snowflake user-tables database. It depends on the
 * compiler set that snowflakeModule fills.
 */
val snowflakeDesignTimeDbModule = DI.Module("snowflakeDesignTimeDbModule") {
    // eagerSingleton creates the database while the container is built, so a missing compiler or
    // function binding fails at startup rather than at first use.
    bind<ExecutionDB>() with eagerSingleton {
        // Uses the same lookup pattern as the compiler binding: the whole compiler set is keyed by
        // connector type, and this fails with IllegalArgumentException when Snowflake has no
        // entry.
        val expressionCompiler = requireNotNull(
            instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()[ConnectorType.Snowflake]
        ) { "Expression compiler for snowflake not found" }
        // The Lifetime is requested explicitly by type; the middle argument is resolved from the
        // matching constructor parameter type of SnowflakeUserTablesDB.
        SnowflakeUserTablesDB(instance<Lifetime>(), instance(), expressionCompiler)
    }
}
