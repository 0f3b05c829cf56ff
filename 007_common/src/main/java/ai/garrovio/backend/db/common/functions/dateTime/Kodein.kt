/*
 * Registers the common date and time function implementations into a shared registry. A single
 * extension on DateTimeCommonImpls pairs each date-time function definition with the matching
 * implementation held by that receiver. The receiver therefore decides which implementation backs
 * each function, and this file only wires the pairs together.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.registerFunctionImpl
import ai.garrovio.expressions.functions.datetime.DateAddFunction
import ai.garrovio.expressions.functions.datetime.DateDiffFunction
import ai.garrovio.expressions.functions.datetime.DateFromPartsFunction
import ai.garrovio.expressions.functions.datetime.DateFunction
import ai.garrovio.expressions.functions.datetime.DateTimeFromPartsFunction
import ai.garrovio.expressions.functions.datetime.DateTimeFunction
import ai.garrovio.expressions.functions.datetime.DayNameFunction
import ai.garrovio.expressions.functions.datetime.DayOfMonthFunction
import ai.garrovio.expressions.functions.datetime.DayOfWeekFunction
import ai.garrovio.expressions.functions.datetime.DayOfYearFunction
import ai.garrovio.expressions.functions.datetime.EpochFunction
import ai.garrovio.expressions.functions.datetime.FormatFunction
import ai.garrovio.expressions.functions.datetime.HourFunction
import ai.garrovio.expressions.functions.datetime.MinuteFunction
import ai.garrovio.expressions.functions.datetime.MonthFunction
import ai.garrovio.expressions.functions.datetime.MonthNameFunction
import ai.garrovio.expressions.functions.datetime.QuarterFunction
import ai.garrovio.expressions.functions.datetime.SecondFunction
import ai.garrovio.expressions.functions.datetime.TimeFromPartsFunction
import ai.garrovio.expressions.functions.datetime.TimeFunction
import ai.garrovio.expressions.functions.datetime.WeekFunction
import ai.garrovio.expressions.functions.datetime.YearFunction

/**
 * Call this once per registry while the registry is being filled. Every call adds the same
 * twenty-two pairings, one per function, and returns nothing. The registry is a HashSet, so the
 * order of the calls below gives no iteration order to later readers.
 */
fun DateTimeCommonImpls.register(registry: HashSet<FunctionImpl>) {
    // Scoping to the registry makes it the receiver of each registerFunctionImpl call, so each
    // line only has to name the function and its implementation.
    with(registry) {
        registerFunctionImpl(DateAddFunction, dateAddImpl)
        registerFunctionImpl(DateDiffFunction, dateDiffImpl)
        registerFunctionImpl(DateFromPartsFunction, dateFromPartsImpl)
        registerFunctionImpl(DateFunction, dateImpl)
        registerFunctionImpl(TimeFromPartsFunction, timeFromPartsImpl)
        registerFunctionImpl(TimeFunction, timeImpl)
        registerFunctionImpl(DateTimeFromPartsFunction, dateTimeFromPartsImpl)
        registerFunctionImpl(DateTimeFunction, dateTimeImpl)
        registerFunctionImpl(DayNameFunction, dayNameImpl)
        registerFunctionImpl(DayOfMonthFunction, dayOfMonthImpl)
        registerFunctionImpl(DayOfWeekFunction, dayOfWeekImpl)
        registerFunctionImpl(DayOfYearFunction, dayOfYearImpl)
        registerFunctionImpl(EpochFunction, epochImpl)
        registerFunctionImpl(FormatFunction, formatImpl)
        registerFunctionImpl(HourFunction, hourImpl)
        registerFunctionImpl(MinuteFunction, minuteImpl)
        registerFunctionImpl(MonthFunction, monthImpl)
        registerFunctionImpl(MonthNameFunction, monthNameImpl)
        registerFunctionImpl(QuarterFunction, quarterImpl)
        registerFunctionImpl(SecondFunction, secondImpl)
        registerFunctionImpl(WeekFunction, weekImpl)
        // A new date-time function needs both a property on DateTimeCommonImpls and a matching
        // line here. Without the line, this registration gives the function no implementation in
        // the registry.
        registerFunctionImpl(YearFunction, yearImpl)
    }
}
