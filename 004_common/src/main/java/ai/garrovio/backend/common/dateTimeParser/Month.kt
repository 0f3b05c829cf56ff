/*
 * Maps numeric month ids to Month values and counts the days in a month from cumulative day
 * tables, with a leap-year check.
 */
package ai.garrovio.backend.common.dateTimeParser

public fun MonthById(id: Int): Month {
    // Ids with no entry in the map fall back to January instead of failing.
    return Constants.monthMap[id] ?: Month.January
}

public fun daysIn(m: Month, year: Int): Int {
    if (m == Month.February && isLeap(year)) {
        return 29
    }
    // Takes the difference of consecutive cumulative entries keyed by id, so December reads
    // entries 13 and 12.
    return Constants.daysBefore[m.id + 1]!! - Constants.daysBefore[m.id]!!
}

enum class Month(val id: Int) {
    January(1),
    February(2),
    March(3),
    April(4),
    May(5),
    June(6),
    July(7),
    August(8),
    September(9),
    October(10),
    November(11),
    December(12),
}
