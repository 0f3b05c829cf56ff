package ai.garrovio.backend.common.dateTimeParser

/** A time zone abbreviation with its offset from UTC in seconds. */
data class Zone(
    val name: String,
    val offset: Int,
    val isDST: Boolean,
)

/** A transition to the zone at [index], at [transitionTime] (Unix seconds). */
data class ZoneTrans(
    val transitionTime: Long,
    val index: Int,
    val isstd: Boolean,
    val isutc: Boolean,
)

/** The zone in force at a moment, and the span [start, end) over which it holds. */
data class TzInfo(
    val name: String,
    val offset: Int,
    val start: Long,
    val end: Long,
    val isDst: Boolean,
)

/**
 * A named set of zones and their transitions; [extend] is the TZ rule string for times after the last
 * transition; [cacheZone] holds over [cacheStart, cacheEnd).
 */
class Location(
    val name: String,
    val zones: List<Zone>,
    val tx: List<ZoneTrans>,
    val extend: String,
    val cacheStart: Long,
    val cacheEnd: Long,
    val cacheZone: Zone,
) {
    fun lookup(sec: Long): TzInfo {
        if (zones.isEmpty()) return TzInfo("UTC", 0, Long.MIN_VALUE, Long.MAX_VALUE, false)
        if (cacheStart <= sec && sec < cacheEnd) {
            return TzInfo(cacheZone.name, cacheZone.offset, cacheStart, cacheEnd, cacheZone.isDST)
        }
        if (tx.isEmpty() || sec < tx[0].transitionTime) {
            val zone = zones[lookupFirstZone()]
            return TzInfo(zone.name, zone.offset, Long.MIN_VALUE, tx.firstOrNull()?.transitionTime ?: Long.MAX_VALUE, zone.isDST)
        }
        // Binary search for the last transition at or before sec.
        var end = Long.MAX_VALUE
        var lo = 0
        var hi = tx.size
        while (hi - lo > 1) {
            val m = (lo + hi) ushr 1
            val lim = tx[m].transitionTime
            if (sec < lim) {
                end = lim
                hi = m
            } else {
                lo = m
            }
        }
        val zone = zones[tx[lo].index]
        val start = tx[lo].transitionTime
        if (lo == tx.size - 1 && extend != "") {
            val (info, ok) = tzset(extend, start, sec)
            if (ok) return info
        }
        return TzInfo(zone.name, zone.offset, start, end, zone.isDST)
    }

    // The zone of times before the first transition: the first standard zone, preferring one before a DST first transition.
    private fun lookupFirstZone(): Int {
        if (tx.none { it.index == 0 }) return 0
        if (tx.isNotEmpty() && zones[tx[0].index].isDST) {
            for (zi in tx[0].index - 1 downTo 0) {
                if (!zones[zi].isDST) return zi
            }
        }
        return zones.indexOfFirst { !it.isDST }.coerceAtLeast(0)
    }

    override fun toString(): String = name
}

/** Resolves a missing or "Local" location: UTC, or the JVM's default time zone. */
internal fun get(loc: Location?): Location = when {
    loc == null -> Constants.UTC
    loc.name == "Local" -> localLocation()
    else -> loc
}

/** Parses a TZ rule string (such as "CET-1CEST,M3.5.0,M10.5.0/3") for the zone in force at [sec]. */
internal fun tzset(rules: String, lastTxSec: Long, sec: Long): Pair<TzInfo, Boolean> {
    val failed = TzInfo("", 0, 0, 0, false) to false
    var s = rules
    val (stdNameParsed, afterStdName, nameOk) = tzsetName(s) ?: return failed
    if (!nameOk) return failed
    var stdName = stdNameParsed
    val (stdOffsetParsed, afterStdOffset) = tzsetOffset(afterStdName) ?: return failed
    // TZ offsets are added to local time to get UTC; ours are added to UTC.
    var stdOffset = -stdOffsetParsed
    s = afterStdOffset
    if (s.isEmpty() || s[0] == ',') {
        return TzInfo(stdName, stdOffset, lastTxSec, Long.MAX_VALUE, false) to true
    }
    val (dstNameParsed, afterDstName, dstNameOk) = tzsetName(s) ?: return failed
    if (!dstNameOk) return failed
    var dstName = dstNameParsed
    s = afterDstName
    var dstOffset: Int
    if (s.isEmpty() || s[0] == ',') {
        dstOffset = stdOffset + Constants.secondsPerHour
    } else {
        val (offset, rest) = tzsetOffset(s) ?: return failed
        dstOffset = -offset
        s = rest
    }
    if (s.isEmpty()) s = ",M3.2.0,M11.1.0" // default DST rules per tzcode
    if (s[0] != ',' && s[0] != ';') return failed
    val (startRule, afterStart) = tzsetRule(s.substring(1)) ?: return failed
    if (afterStart.isEmpty() || afterStart[0] != ',') return failed
    val (endRule, afterEnd) = tzsetRule(afterStart.substring(1)) ?: return failed
    if (afterEnd.isNotEmpty()) return failed

    val date = absDate(sec + Constants.unixToInternal + Constants.internalToAbsolute, false)
    val year = date.year
    val ysec = date.yday.toLong() * Constants.secondsPerDay + Math.floorMod(sec, Constants.secondsPerDay.toLong())
    // Start of the year in Unix seconds.
    val abs = daysSinceEpoch(year) * Constants.secondsPerDay + Constants.absoluteToInternal + Constants.internalToUnix

    var startSec = tzruleTime(year, startRule, stdOffset).toLong()
    var endSec = tzruleTime(year, endRule, dstOffset).toLong()
    var dstIsDST = true
    var stdIsDST = false
    // In the southern hemisphere daylight time spans the turn of the year: swap the labels.
    if (endSec < startSec) {
        startSec = endSec.also { endSec = startSec }
        stdName = dstName.also { dstName = stdName }
        stdOffset = dstOffset.also { dstOffset = stdOffset }
        stdIsDST = dstIsDST.also { dstIsDST = stdIsDST }
    }
    return when {
        ysec < startSec -> TzInfo(stdName, stdOffset, abs, startSec + abs, stdIsDST)
        ysec >= endSec -> TzInfo(stdName, stdOffset, endSec + abs, abs + 365L * Constants.secondsPerDay, stdIsDST)
        else -> TzInfo(dstName, dstOffset, startSec + abs, endSec + abs, dstIsDST)
    } to true
}

private fun tzsetName(s: String): Triple<String, String, Boolean>? {
    if (s.isEmpty()) return null
    if (s[0] != '<') {
        val i = s.indexOfFirst { it in "0123456789,-+" }
        if (i == -1) return if (s.length < 3) null else Triple(s, "", true)
        return if (i < 3) null else Triple(s.substring(0, i), s.substring(i), true)
    }
    val close = s.indexOf('>')
    return if (close == -1) null else Triple(s.substring(1, close), s.substring(close + 1), true)
}

private fun tzsetOffset(str: String): Pair<Int, String>? {
    if (str.isEmpty()) return null
    val neg = str[0] == '-'
    var s = if (str[0] == '+' || str[0] == '-') str.substring(1) else str
    val (hours, afterHours) = tzsetNum(s, 0, 24 * 7) ?: return null
    var off = hours * Constants.secondsPerHour
    s = afterHours
    if (s.isNotEmpty() && s[0] == ':') {
        val (mins, afterMins) = tzsetNum(s.substring(1), 0, 59) ?: return null
        off += mins * Constants.secondsPerMinute
        s = afterMins
        if (s.isNotEmpty() && s[0] == ':') {
            val (secs, afterSecs) = tzsetNum(s.substring(1), 0, 59) ?: return null
            off += secs
            s = afterSecs
        }
    }
    return (if (neg) -off else off) to s
}

private fun tzsetRule(str: String): Pair<Rule, String>? {
    if (str.isEmpty()) return null
    var s: String
    val kind: RuleKind
    var day: Int
    var week = 0
    var mon = 0
    when (str[0]) {
        'J' -> {
            val (jday, rest) = tzsetNum(str.substring(1), 1, 365) ?: return null
            kind = RuleKind.ruleJulian
            day = jday
            s = rest
        }
        'M' -> {
            val (m, afterMon) = tzsetNum(str.substring(1), 1, 12) ?: return null
            if (afterMon.isEmpty() || afterMon[0] != '.') return null
            val (w, afterWeek) = tzsetNum(afterMon.substring(1), 1, 5) ?: return null
            if (afterWeek.isEmpty() || afterWeek[0] != '.') return null
            val (d, rest) = tzsetNum(afterWeek.substring(1), 0, 6) ?: return null
            kind = RuleKind.ruleMonthWeekDay
            day = d
            week = w
            mon = m
            s = rest
        }
        else -> {
            val (d, rest) = tzsetNum(str, 0, 365) ?: return null
            kind = RuleKind.ruleDOY
            day = d
            s = rest
        }
    }
    if (s.isEmpty() || s[0] != '/') {
        return Rule(kind, day, week, mon, 2 * Constants.secondsPerHour) to s // 2am is the default
    }
    val (time, rest) = tzsetOffset(s.substring(1)) ?: return null
    return Rule(kind, day, week, mon, time) to rest
}

private fun tzsetNum(s: String, min: Int, max: Int): Pair<Int, String>? {
    var num = 0
    for ((i, c) in s.withIndex()) {
        if (c !in '0'..'9') {
            return if (i == 0 || num < min) null else num to s.substring(i)
        }
        num = num * 10 + (c - '0')
        if (num > max) return null
    }
    return if (s.isEmpty() || num < min) null else num to ""
}

// Seconds since the start of the year at which the rule takes effect, in UTC given the offset in force.
private fun tzruleTime(year: Int, r: Rule, off: Int): Int {
    val s = when (r.kind) {
        RuleKind.ruleJulian ->
            (r.day - 1) * Constants.secondsPerDay + if (isLeap(year) && r.day >= 60) Constants.secondsPerDay else 0
        RuleKind.ruleDOY -> r.day * Constants.secondsPerDay
        RuleKind.ruleMonthWeekDay -> {
            // Zeller's congruence: day of week of the first day of the month.
            val m1 = (r.mon + 9) % 12 + 1
            val yy0 = if (r.mon <= 2) year - 1 else year
            val yy1 = yy0 / 100
            val yy2 = yy0 % 100
            var dow = ((26 * m1 - 2) / 10 + 1 + yy2 + yy2 / 4 + yy1 / 4 - 2 * yy1) % 7
            if (dow < 0) dow += 7
            var d = r.day - dow
            if (d < 0) d += 7
            for (i in 1 until r.week) {
                if (d + 7 >= daysIn(MonthById(r.mon), year)) break
                d += 7
            }
            d += Constants.daysBefore[r.mon]!!
            if (isLeap(year) && r.mon > 2) d++
            d * Constants.secondsPerDay
        }
    }
    return s + r.time - off
}

// Days from the absolute zero year to January 1 of [year].
private fun daysSinceEpoch(year: Int): Long {
    var y = year - Constants.absoluteZeroYear
    var n = y / 400
    y -= 400 * n
    var d = Constants.daysPer400Years * n
    n = y / 100
    y -= 100 * n
    d += Constants.daysPer100Years * n
    n = y / 4
    y -= 4 * n
    d += Constants.daysPer4Years * n
    d += 365 * y
    return d
}
