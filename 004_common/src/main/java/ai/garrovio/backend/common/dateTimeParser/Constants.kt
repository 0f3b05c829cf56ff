/*
 * Gathers shared tables and constants for date-time parsing and formatting: day and month names,
 * lookups by id, cumulative day counts, layout flag bits, duration units in nanoseconds and epoch
 * offsets in seconds. Each epoch offset is a day count times seconds per day, and each reverse
 * offset is the negation of the forward one.
 */
package ai.garrovio.backend.common.dateTimeParser

import kotlin.math.roundToLong

internal object Constants {

    val licence: String =
        """
            Parts of this code is licenced under BSD 3-clause licence
                                       Copyright 2010 The Go Authors. All rights reserved.
        """.trimIndent()

    /**
     * If two entries share an id, associateBy keeps the later one.
     */
    val WeekdayById: Map<Long, Weekday> = Weekday.entries.associateBy { it.id.toLong() }

    val monthMap: Map<Int, Month> = Month.entries.associateBy { it.id }

    // Layout elements that are printed with a leading zero
    val std0x: List<Int> =
        listOf(
            260,
            265,
            524,
            528,
            530,
            276,
        )

    val longDayNames: List<String> =
        listOf(
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday",
        )

    /**
     * Takes the first three letters, so Sunday becomes Sun.
     */
    val shortDayNames: List<String> = longDayNames.map { it.take(3) }

    val longMonthNames: List<String> =
        listOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December",
        )

    val shortMonthNames: List<String> = longMonthNames.map { it.take(3) }

    /**
     * Gives the days of a non-leap year that come before the first day of each month; key 3 gives
     * 59, and key 13 gives the full 365.
     */
    val daysBefore: Map<Int, Int> =
        mapOf(
            1 to 0,
            2 to 31,
            3 to 31 + 28,
            4 to 31 + 28 + 31,
            5 to 31 + 28 + 31 + 30,
            6 to 31 + 28 + 31 + 30 + 31,
            7 to 31 + 28 + 31 + 30 + 31 + 30,
            8 to 31 + 28 + 31 + 30 + 31 + 30 + 31,
            9 to 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31,
            10 to 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30,
            11 to 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30 + 31,
            12 to 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30 + 31 + 30,
            13 to 31 + 28 + 31 + 30 + 31 + 30 + 31 + 31 + 30 + 31 + 30 + 31,
        )

    /**
     * References to secondsPerDay and the other consts declared below still work because const
     * values are inlined at compile time.
     */
    val absoluteToInternal: Long = (-1.06751990353932E14).roundToLong() * secondsPerDay

    const val stdNeedDate: Int = 1 shl 8 // Need date (month, day, year)

    const val stdNeedClock: Int = 1 shl 9 // Need clock (hour, minute, second)

    const val stdArgShift: Int = 16 // extra argument in high bits, above low stdArgShift bits of std enum

    /**
     * With a shift of 16, this keeps the low 16 bits, which is 65535.
     */
    const val stdMask: Int = (1 shl stdArgShift) - 1 // mask out argument

    val internalToAbsolute: Long = -absoluteToInternal

    /**
     * Maps a unit suffix to its length in nanoseconds, so ms gives 1,000,000.
     */
    val unitMap: Map<String, Long> =
        mapOf(
            "ns" to Nanosecond.toLong(),
            "us" to Microsecond,
            "\u00b5s" to Microsecond, // U+00B5 = micro symbol
            "\u03bcs" to Microsecond, // U+03BC = Greek letter mu
            "ms" to Millisecond,
            "s" to Second,
            "m" to Minute,
            "h" to Hour,
        )

    /**
     * Indexing with a value from 0 to 15 yields its lowercase hex digit.
     */
    const val lowerhex: String = "0123456789abcdef"

    const val runeSelf: Int = 0x80

    /**
     * Runs a location lookup during object initialization; if the lookup returns null, a zone with
     * zero offset is built instead.
     */
    val UTC: Location =
        LocationLoader.locationByName("GMT") ?: Location("UTC", emptyList(), emptyList(), "", 0, 0, Zone("GMT", 0, false))

    private const val internalYear: Long = 1

    const val secondsPerMinute: Int = 60
    const val secondsPerHour: Int = 60 * secondsPerMinute
    const val secondsPerDay: Int = 24 * secondsPerHour
    const val secondsPerWeek: Int = 7 * secondsPerDay

    const val daysPer400Years: Int = 365 * 400 + 97
    const val daysPer100Years: Int = 365 * 100 + 24
    const val daysPer4Years: Int = 365 * 4 + 1

    const val Nanosecond: Long = 1
    const val Microsecond: Long = 1000 * Nanosecond
    const val Millisecond: Long = 1000 * Microsecond
    const val Second: Long = 1000 * Millisecond
    const val Minute: Long = 60 * Second
    const val Hour: Long = 60 * Minute

    const val absoluteZeroYear: Long = -292277022399

    /**
     * Counts 1969*365 days plus 492 - 19 + 4 leap days, 719,162 days in all, which times 86,400
     * gives 62,135,596,800 seconds.
     */
    const val unixToInternal: Long = (1969 * 365 + 1969 / 4 - 1969 / 100 + 1969 / 400) * secondsPerDay.toLong()

    const val internalToUnix: Long = -unixToInternal

    const val wallToInternal: Long = (1884 * 365 + 1884 / 4 - 1884 / 100 + 1884 / 400) * secondsPerDay.toLong()

    const val internalToWall: Long = -wallToInternal

    const val hasMonotonic: Long = 1L shl 63

    /**
     * Allows a 33-bit range of seconds above minWall.
     */
    const val maxWall: Long = wallToInternal + (1L shl 33) - 1

    const val minWall: Long = wallToInternal

    /**
     * Thirty low bits hold up to 1,073,741,823, which is enough for nanosecond values below one
     * billion.
     */
    const val nsecMask: Long = (1L shl 30) - 1

    const val nsecShift: Int = 30

    const val runeError: Char = '\uFFFD'
}
