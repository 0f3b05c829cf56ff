/*
 * Declares the date and time functions. The three template constants are internal, so they serve
 * as defaults both here and for ToDate, ToDateTime and ToTime in the convert package.
 * parsingArguments builds the shared text, template and time-zone arguments of Date, DateTime and
 * Time. Functions that read one part of a date go through DatePartFunction with a single date
 * argument. DateAdd and DateTrunc are the only functions here that take their result type from an
 * argument.
 */
package ai.garrovio.expressions.functions.datetime

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.dateLike
import ai.garrovio.expressions.functions.FunctionTypes.dateOrDateTime
import ai.garrovio.expressions.functions.FunctionTypes.integer
import ai.garrovio.expressions.functions.FunctionTypes.number
import ai.garrovio.expressions.functions.FunctionTypes.string
import ai.garrovio.expressions.functions.FunctionTypes.timeOrDateTime
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * These defaults are read by the parsing functions in this package and by the convert package's
 * ToDate, ToDateTime and ToTime, so changing one changes both families.
 */
internal const val DEFAULT_DATE_TEMPLATE = "yyyy*MM*dd"
internal const val DEFAULT_TIME_TEMPLATE = "HH:mm:ss"
internal const val DEFAULT_DATE_TIME_TEMPLATE = "yyyy*MM*dd HH:mm:ss"

/**
 * part accepts only DatePart enum values and has no default, so DateAdd, DateAdd2, DateDiff,
 * DateDiff2 and DateTrunc must always be given it.
 */
private val part = arg("part", setOf(EnumType.DatePart))

/** The arguments of the functions reading a date-time from text: the text, its template and its time zone. */
internal fun parsingArguments(template: EnumType, defaultTemplate: String): List<FunctionArgument> = listOf(
    arg("text", string),
    arg("template", setOf(template), default = StringConst(defaultTemplate)),
    arg("timeZone", string, default = StringConst("")),
)

/** A function of a date (or date-time) giving [retType]: `Year(date)`. */
abstract class DatePartFunction(name: String, typeSet: Set<ExpressionType>, retType: ExpressionType) :
    FunctionDeclaration(name, listOf(arg("date", typeSet)), retType)

/**
 * Date(text, template, timeZone) has an optional template and time zone. DateTime and Time differ
 * only in the template enum and its default.
 */
object DateFunction : FunctionDeclaration(
    "Date", parsingArguments(EnumType.DateFormatTemplateOption, DEFAULT_DATE_TEMPLATE), PrimitiveType.Date
)

object DateTimeFunction : FunctionDeclaration(
    "DateTime", parsingArguments(EnumType.DateTimeFormatTemplateOption, DEFAULT_DATE_TIME_TEMPLATE), PrimitiveType.DateTime
)

object TimeFunction : FunctionDeclaration(
    "Time", parsingArguments(EnumType.TimeFormatTemplateOption, DEFAULT_TIME_TEMPLATE), PrimitiveType.Time
)

/** `DateAdd(date, amount, part)`: the date moved by amount parts; the result has the date's type. */
object DateAddFunction : FunctionDeclaration(
    "DateAdd", listOf(arg("date", dateLike), arg("amount", integer), part), NoType
) {
    // The result follows the date: DateAdd over a Time gives Time and over a DateTime gives
    // DateTime. With no argument types it gives NoType.
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = argumentTypes.firstOrNull() ?: NoType
}

/** `DateAdd2(text, amount, part)`: [DateAddFunction] over a date-time written as text. */
object DateAdd2Function : FunctionDeclaration(
    "DateAdd2", listOf(arg("text", string), arg("amount", integer), part), PrimitiveType.DateTime
)

/** `DateDiff(first, second, part)`: the number of parts between two dates. */
object DateDiffFunction : FunctionDeclaration(
    "DateDiff", listOf(arg("first", dateLike), arg("second", dateLike), part), PrimitiveType.Integer
)

/**
 * This matches DateDiff, but both dates arrive as text.
 */
object DateDiff2Function : FunctionDeclaration(
    "DateDiff2", listOf(arg("first", string), arg("second", string), part), PrimitiveType.Integer
)

object DateFromPartsFunction : FunctionDeclaration(
    "DateFromParts", listOf(arg("year", integer), arg("month", integer), arg("day", integer)), PrimitiveType.Date
)

/**
 * second accepts Float as well as Integer, while every other part accepts only Integer;
 * TimeFromParts below does the same.
 */
object DateTimeFromPartsFunction : FunctionDeclaration(
    "DateTimeFromParts",
    listOf(
        arg("year", integer), arg("month", integer), arg("day", integer),
        arg("hour", integer), arg("minute", integer), arg("second", number),
    ),
    PrimitiveType.DateTime
)

object TimeFromPartsFunction : FunctionDeclaration(
    "TimeFromParts", listOf(arg("hour", integer), arg("minute", integer), arg("second", number)), PrimitiveType.Time
)

/** `DateTrunc(date, part)`: the date cut down to the part; the result has the date's type. */
object DateTruncFunction : FunctionDeclaration("DateTrunc", listOf(arg("date", dateLike), part), NoType) {
    /**
     * Same rule as DateAdd: a Date argument gives Date, a Time argument gives Time, and none gives
     * NoType.
     */
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = argumentTypes.firstOrNull() ?: NoType
}

/**
 * These part readers accept only Date or DateTime, while Hour, Minute and Second below accept Time
 * or DateTime instead.
 */
object DayNameFunction : DatePartFunction("DayName", dateOrDateTime, PrimitiveType.String)
object DayOfMonthFunction : DatePartFunction("DayOfMonth", dateOrDateTime, PrimitiveType.Integer)
object DayOfWeekFunction : DatePartFunction("DayOfWeek", dateOrDateTime, PrimitiveType.Integer)
object DayOfYearFunction : DatePartFunction("DayOfYear", dateOrDateTime, PrimitiveType.Integer)
object MonthFunction : DatePartFunction("Month", dateOrDateTime, PrimitiveType.Integer)
object MonthNameFunction : DatePartFunction("MonthName", dateOrDateTime, PrimitiveType.String)
object QuarterFunction : DatePartFunction("Quarter", dateOrDateTime, PrimitiveType.Integer)
object WeekFunction : DatePartFunction("Week", dateOrDateTime, PrimitiveType.Integer)
object YearFunction : DatePartFunction("Year", dateOrDateTime, PrimitiveType.Integer)
object HourFunction : DatePartFunction("Hour", timeOrDateTime, PrimitiveType.Integer)
object MinuteFunction : DatePartFunction("Minute", timeOrDateTime, PrimitiveType.Integer)
object SecondFunction : DatePartFunction("Second", timeOrDateTime, PrimitiveType.Integer)

/** `Epoch(date)`: the seconds since 1970-01-01 00:00 UTC. */
object EpochFunction : DatePartFunction("Epoch", dateOrDateTime, PrimitiveType.Float)

/** `Format(date, format)`: the date written with a format. */
object FormatFunction : FunctionDeclaration(
    "Format",
    listOf(
        arg("date", dateLike),
        arg("format", setOf(EnumType.DateFormatOption, EnumType.TimeFormatOption, EnumType.DateTimeFormatOption)),
    ),
    PrimitiveType.String
)

/**
 * Now and Today take no arguments; Now is typed DateTime and Today is typed Date.
 */
object NowFunction : FunctionDeclaration("Now", emptyList(), PrimitiveType.DateTime)
object TodayFunction : FunctionDeclaration("Today", emptyList(), PrimitiveType.Date)
