/*
 * Groups one builder for each common date and time function, each created from the shared
 * FunctionProvider. The date, dateTime, format and time builders also receive the
 * ConstantCalculator. The class is open, and formatImpl is its only open property, so a subclass
 * can swap that one builder for a dialect-specific one and inherit the rest unchanged.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider

/**
 * The constructor parameters are not stored as properties; only the initializers below use them,
 * so a subclass must pass its own values up through this constructor.
 */
open class DateTimeCommonImpls(
    functionProvider: FunctionProvider,
    constantCalculator: ConstantCalculator,
) {
    /**
     * Each builder is created once, when this object is constructed, and the same instance is
     * returned on every access.
     */
    val dateAddImpl: FunctionImplBase = DateAddCommonFunctionImpl(functionProvider)
    val dateDiffImpl: FunctionImplBase = DateDiffCommonFunctionImpl(functionProvider)
    val dateFromPartsImpl: FunctionImplBase = DateFromPartsCommonFunctionImpl(functionProvider)
    val dateImpl: FunctionImplBase = DateCommonFunctionImpl(functionProvider, constantCalculator)
    val dateTimeFromPartsImpl: FunctionImplBase = DateTimeFromPartsCommonFunctionImpl(functionProvider)
    /**
     * dateTime uses the calculator to map its format argument to SQL format strings, as
     * DateTimeCommonFunctionImpl shows.
     */
    val dateTimeImpl: FunctionImplBase = DateTimeCommonFunctionImpl(functionProvider, constantCalculator)
    val dayNameImpl: FunctionImplBase = DayNameCommonFunctionImpl(functionProvider)
    val dayOfMonthImpl: FunctionImplBase = DayOfMonthCommonFunctionImpl(functionProvider)
    val dayOfWeekImpl: FunctionImplBase = DayOfWeekCommonFunctionImpl(functionProvider)
    val dayOfYearImpl: FunctionImplBase = DayOfYearCommonFunctionImpl(functionProvider)
    val epochImpl: FunctionImplBase = EpochCommonFunctionImpl(functionProvider)
    /**
     * When a subclass overrides this property, the base initializer still runs and builds the
     * common instance, but reads of formatImpl return the override.
     */
    open val formatImpl: FunctionImplBase = FormatCommonFunctionImpl(functionProvider, constantCalculator)
    val hourImpl: FunctionImplBase = HourCommonFunctionImpl(functionProvider)
    val minuteImpl: FunctionImplBase = MinuteCommonFunctionImpl(functionProvider)
    val monthImpl: FunctionImplBase = MonthCommonFunctionImpl(functionProvider)
    val monthNameImpl: FunctionImplBase = MonthNameCommonFunctionImpl(functionProvider)
    val quarterImpl: FunctionImplBase = QuarterCommonFunctionImpl(functionProvider)
    val secondImpl: FunctionImplBase = SecondCommonFunctionImpl(functionProvider)
    val timeFromPartsImpl: FunctionImplBase = TimeFromPartsCommonFunctionImpl(functionProvider)
    val timeImpl: FunctionImplBase = TimeCommonFunctionImpl(functionProvider, constantCalculator)
    val weekImpl: FunctionImplBase = WeekCommonFunctionImpl(functionProvider)
    val yearImpl: FunctionImplBase = YearCommonFunctionImpl(functionProvider)
}
