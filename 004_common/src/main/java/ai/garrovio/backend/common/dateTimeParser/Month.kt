package ai.garrovio.backend.common.dateTimeParser

public fun MonthById(id: Int): Month {
    return Constants.monthMap[id] ?: Month.January
}

public fun daysIn(m: Month, year: Int): Int {
    if (m == Month.February && isLeap(year)) {
        return 29
    }
    return Constants.daysBefore[m.id + 1]!! - Constants.daysBefore[m.id]!!
}
