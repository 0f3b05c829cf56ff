package ai.garrovio.tools.datetime

/**
 * The date and time formats the application offers, in Java pattern letters: `month` and `shortMonth` stand for
 * the month's name, `HTZ` and `HMTZ` for the zone offset (hours, hours and minutes), `*` for any separator.
 * The defaults are the patterns values are written in as text.
 */
object Formats {
    const val defaultDateFormat = "yyyy-MM-dd"
    const val defaultTimeFormat = "HH:mm:ss"
    const val defaultDateTimeFormat = "yyyy-MM-dd HH:mm:ss"

    private val separators = listOf("-", "/", ".", " ", "*")

    /** Each order of the date parts, `#` between them. */
    private val dateOrders = listOf(
        "yyyy#MM#dd", "dd#MM#yyyy", "MM#dd#yyyy", "yy#MM#dd", "dd#MM#yy", "MM#dd#yy", "yyyy#MM", "MM#yyyy",
        "dd#month#yyyy", "dd#shortMonth#yyyy", "month#dd#yyyy", "shortMonth#dd#yyyy",
    )

    val dateFormats: List<String> =
        dateOrders.flatMap { order -> separators.map { order.replace("#", it) } } + listOf("yyyyMMdd", "ddMMyyyy", "MMddyyyy")

    val timeFormats: List<String> =
        listOf("HH:mm", "HH:mm:ss", "HH:mm:ss.SSS", "hh:mm a", "hh:mm:ss a", "hh:mm:ss.SSS a").flatMap { time ->
            listOf(time, "$time HTZ", "$time HMTZ")
        }
}
