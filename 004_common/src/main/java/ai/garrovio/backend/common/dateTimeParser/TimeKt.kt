package ai.garrovio.backend.common.dateTimeParser

import kotlin.math.roundToLong

fun Unix(s: Long, ns: Long): Time {
    var secl = s
    var nsecl = ns
    if (nsecl < 0 || nsecl >= 1000000000) {
        // Normalize nsec, sec to be in range.
        val n = (nsecl.toDouble() / 1e9).roundToLong()
        secl += n
        nsecl -= (n * 1e9).roundToLong()
        if (nsecl < 0) {
            nsecl += 1000000000
            secl--
        }
    }
    return unixTime(secl, nsecl)
}

internal fun unixTime(sec: Long, nsec: Long): Time = Time(nsec, sec + Constants.unixToInternal, localLocation())

fun isLeap(year: Int): Boolean = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)

/** The date of [abs] (seconds since January 1 of the absolute zero year); month and day only when [full]. */
internal fun absDate(abs: Long, full: Boolean): DateInfo {
    var d = abs / Constants.secondsPerDay
    // 400-, 100- and 4-year cycles; the last year of a cycle is the leap one.
    var n = d / Constants.daysPer400Years
    var y = 400 * n
    d -= Constants.daysPer400Years * n
    n = d / Constants.daysPer100Years
    n -= n shr 2
    y += 100 * n
    d -= Constants.daysPer100Years * n
    n = d / Constants.daysPer4Years
    y += 4 * n
    d -= Constants.daysPer4Years * n
    n = d / 365
    n -= n shr 2
    y += n
    d -= 365 * n

    val year = (y + Constants.absoluteZeroYear).toInt()
    val yday = d.toInt()
    if (!full) return DateInfo(year, Month.January, 0, yday)

    var day = yday
    if (isLeap(year)) {
        if (day == 31 + 29 - 1) return DateInfo(year, Month.February, 29, yday)
        if (day > 31 + 29 - 1) day-- // after the leap day: count as if it were not there
    }
    // Estimate the month as if every month had 31 days; the estimate is at most one month low.
    var month = day / 31
    val end = Constants.daysBefore[month + 2]!!
    val begin: Int
    if (day >= end) {
        month++
        begin = end
    } else {
        begin = Constants.daysBefore[month + 1]!!
    }
    return DateInfo(year, MonthById(month + 1), day - begin + 1, yday)
}

internal fun absWeekday(abs: Long): Weekday {
    // January 1 of the absolute zero year, like January 1 of 2001, was a Monday.
    val sec = (abs + Weekday.Monday.id.toLong() * Constants.secondsPerDay) % Constants.secondsPerWeek
    return Constants.WeekdayById.getValue(sec / Constants.secondsPerDay)
}

/** Appends [x] in decimal, zero-padded to [width] digits. */
internal fun append(buf: StringBuilder, x: Number, width: Int): StringBuilder {
    val value = x.toLong()
    if (value < 0) buf.append('-')
    val digits = Math.abs(value).toString()
    repeat(width - digits.length) { buf.append('0') }
    return buf.append(digits)
}

/** Quotes a string, escaping quotes and backslashes, and writing control and non-ASCII bytes as \x escapes. */
fun String.quote(): String {
    val buf = StringBuilder(length + 2).append('"')
    for (c in this) {
        if (c.code >= Constants.runeSelf || c < ' ') {
            for (b in c.toString().encodeToByteArray()) {
                val u = b.toInt() and 0xff
                buf.append("\\x").append(Constants.lowerhex[u shr 4]).append(Constants.lowerhex[u and 0xf])
            }
        } else {
            if (c == '"' || c == '\\') buf.append('\\')
            buf.append(c)
        }
    }
    return buf.append('"').toString()
}

/** Splits [layout] at its first layout element: the text before it, the element's std code, the rest. */
fun nextStdChunk(layout: String): NextStdChunk {
    fun at(i: Int, s: String) = layout.startsWith(s, i)
    fun chunk(i: Int, std: Int, len: Int) = NextStdChunk(layout.substring(0, i), std, layout.substring(i + len))
    fun startsWithLowerCase(i: Int) = i < layout.length && layout[i] in 'a'..'z'
    for (i in layout.indices) {
        when (layout[i]) {
            'J' -> if (at(i, "Jan")) {
                if (at(i, "January")) return chunk(i, Std.stdLongMonth, 7)
                if (!startsWithLowerCase(i + 3)) return chunk(i, Std.stdMonth, 3)
            }
            'M' -> {
                if (at(i, "Mon")) {
                    if (at(i, "Monday")) return chunk(i, Std.stdLongWeekDay, 6)
                    if (!startsWithLowerCase(i + 3)) return chunk(i, Std.stdWeekDay, 3)
                }
                if (at(i, "MST")) return chunk(i, Std.stdTZ, 3)
            }
            'T' -> if (at(i, "TZ")) return chunk(i, Std.stdGarrovioTZ, 2)
            '0' -> {
                if (i + 1 < layout.length && layout[i + 1] in '1'..'6') return chunk(i, Constants.std0x[layout[i + 1] - '1'], 2)
                if (at(i, "002")) return chunk(i, Std.stdZeroYearDay, 3)
            }
            '1' -> return if (at(i, "15")) chunk(i, Std.stdHour, 2) else chunk(i, Std.stdNumMonth, 1)
            '2' -> return if (at(i, "2006")) chunk(i, Std.stdLongYear, 4) else chunk(i, Std.stdDay, 1)
            '_' -> {
                if (at(i, "_2")) {
                    // "_2006" is a literal '_' followed by the long year
                    if (at(i, "_2006")) return NextStdChunk(layout.substring(0, i + 1), Std.stdLongYear, layout.substring(i + 5))
                    return chunk(i, Std.stdUnderDay, 2)
                }
                if (at(i, "__2")) return chunk(i, Std.stdUnderYearDay, 3)
            }
            '3' -> return chunk(i, Std.stdHour12, 1)
            '4' -> return chunk(i, Std.stdMinute, 1)
            '5' -> return chunk(i, Std.stdSecond, 1)
            'P' -> if (at(i, "PM")) return chunk(i, Std.stdPM, 2)
            'p' -> if (at(i, "pm")) return chunk(i, Std.stdpm, 2)
            '-' -> when {
                at(i, "-070000") -> return chunk(i, Std.stdNumSecondsTz, 7)
                at(i, "-07:00:00") -> return chunk(i, Std.stdNumColonSecondsTZ, 9)
                at(i, "-0700") -> return chunk(i, Std.stdNumTZ, 5)
                at(i, "-07:00") -> return chunk(i, Std.stdNumColonTZ, 6)
                at(i, "-07") -> return chunk(i, Std.stdNumShortTZ, 3)
            }
            'Z' -> when {
                at(i, "Z070000") -> return chunk(i, Std.stdISO8601SecondsTZ, 7)
                at(i, "Z07:00:00") -> return chunk(i, Std.stdISO8601ColonSecondsTZ, 9)
                at(i, "Z0700") -> return chunk(i, Std.stdISO8601TZ, 5)
                at(i, "Z07:00") -> return chunk(i, Std.stdISO8601ColonTZ, 6)
                at(i, "Z07") -> return chunk(i, Std.stdISO8601ShortTZ, 3)
            }
            '.', ',' -> if (i + 1 < layout.length && (layout[i + 1] == '0' || layout[i + 1] == '9')) {
                // Repeated 0s or 9s not followed by a digit: fractional seconds, that many digits.
                val ch = layout[i + 1]
                var j = i + 1
                while (j < layout.length && layout[j] == ch) j++
                if (j >= layout.length || layout[j] !in '0'..'9') {
                    val code = if (ch == '9') Std.stdFracSecond9 else Std.stdFracSecond0
                    return NextStdChunk(layout.substring(0, i), code or ((j - (i + 1)) shl Constants.stdArgShift), layout.substring(j))
                }
            }
        }
    }
    return NextStdChunk(layout, 0, "")
}
