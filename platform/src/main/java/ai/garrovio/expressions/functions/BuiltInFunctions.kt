/*
 * Gathers the expression language's built-in function declarations into one read-only list,
 * reached through the top-level property builtInFunctions. The wildcard imports bring each
 * category package's declarations into scope, and the list names them one by one under comments by
 * category. The lazy delegate builds the list on its first read and keeps it after that. In the
 * default lazy mode that first build is synchronized, so concurrent first reads share one list.
 * Each entry is referenced by name, and none is constructed here.
 */
package ai.garrovio.expressions.functions

import ai.garrovio.expressions.functions.aggregation.*
import ai.garrovio.expressions.functions.convert.*
import ai.garrovio.expressions.functions.datetime.*
import ai.garrovio.expressions.functions.math.*
import ai.garrovio.expressions.functions.primitive.*
import ai.garrovio.expressions.functions.string.*

/** The functions of the expression language that every database implements. */
val builtInFunctions: List<FunctionDeclaration> by lazy {
    // The list holds only what is written here. A declaration added to one of the imported
    // packages stays out until its name is added here, because a wildcard import only brings names
    // into scope. The order is the order written, and nothing removes duplicates, so two entries
    // with the same name both remain and iteration meets them in this order.
    listOf(
        // primitive
        AtFunction, CoalesceFunction, IfFunction, IsMissingFunction, IsNullFunction, RowNumFunction,
        // math
        AbsFunction, AcosFunction, AsinFunction, AtanFunction, Atan2Function, CosFunction, CotFunction, SinFunction,
        TanFunction, DegreesFunction, RadiansFunction, ExpFunction, LnFunction, Log10Function, LogFunction,
        SqrtFunction, PowerFunction, PiFunction, RandomFunction, CeilingFunction, FloorFunction, RoundFunction,
        RoundUpFunction, RoundDownFunction, TruncFunction, IsEvenFunction, IsOddFunction, SignFunction,
        ModuleFunction, QuotientFunction, AvgInRowFunction, MaxInRowFunction, MinInRowFunction,
        // string
        ArrayToStringFunction, CompareStringFunction, ConcatFunction, ContainsFunction, CountMatchesRegexpFunction,
        CountMatchesStringFunction, EndsWithRegexpFunction, EndsWithStringFunction, StartsWithRegexpFunction,
        StartsWithStringFunction, ExtractFunction, FindMatchOfRegexpFunction, FindMatchOfStringFunction,
        FindMatchesOfRegexpFunction, FindMatchesOfStringFunction, InFunction, LeftFunction, RightFunction,
        LengthFunction, LowerFunction, UpperFunction, ProperFunction, ReverseFunction, MatchesFunction, PadFunction,
        RemoveSymbolsFunction, RemoveWhitespacesFunction, RepeatFunction, SpacesFunction, ReplaceRegexpFunction,
        ReplaceStringFunction, SplitByRegexpFunction, SplitByStringFunction, SplitByRegexpNonJsonFunction,
        SplitByStringNonJsonFunction, StuffFunction, SubstringFunction, SubstringDelimiterFunction,
        SubstringRegexpDelimiterFunction, TrimFunction,
        // datetime
        DateFunction, DateTimeFunction, TimeFunction, DateAddFunction, DateAdd2Function, DateDiffFunction,
        DateDiff2Function, DateFromPartsFunction, DateTimeFromPartsFunction, TimeFromPartsFunction, DateTruncFunction,
        DayNameFunction, DayOfMonthFunction, DayOfWeekFunction, DayOfYearFunction, MonthFunction, MonthNameFunction,
        QuarterFunction, WeekFunction, YearFunction, HourFunction, MinuteFunction, SecondFunction, EpochFunction,
        FormatFunction, NowFunction, TodayFunction,
        // aggregation
        AnyFunction, AnyIfFunction, ArrayFunction, ArrayIfFunction, AvgFunction, AvgIfFunction, CountFunction,
        CountAFunction, CountIfFunction, CountUniqueFunction, MaxFunction, MaxIfFunction, MinFunction, MinIfFunction,
        MedianFunction, MedianIfFunction, ModeFunction, ModeIfFunction, PercentileFunction, QuartileFunction,
        StdDevFunction, StdDevIfFunction, SumFunction, SumIfFunction, SumProductFunction, VarianceFunction,
        VarianceIfFunction,
        // convert
        ToArrayFunction, ToBooleanFunction, ToDateFunction, ToDateTimeFunction, ToTimeFunction, ToDecimalFunction,
        ToIntegerFunction, ToObjectFunction, ToStringFunction, ArrayToJsonFunction,
    )
}
