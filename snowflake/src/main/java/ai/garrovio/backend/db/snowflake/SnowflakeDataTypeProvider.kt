/*
 * Maps the application's column kinds to Snowflake type names and turns the application's date and
 * time patterns into Snowflake format models by plain text replacement. `formatMap` is built once.
 * Each pattern in `Formats` is converted by `transformDateFormat` or `transformTimeFormat`. Then
 * every converted date is joined with every converted time through `concatDateAndTime`.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.tools.datetime.Formats

/** Snowflake's SQL types. JSON values (objects and arrays) are kept in `VARIANT` columns. */
object SnowflakeDataTypeProvider : DataTypeProvider() {
    override fun integerType(): String = "INTEGER"
    override fun integerAutoincType(): String = "INTEGER AUTOINCREMENT"
    /**
     * Signed and unsigned bytes share `SMALLINT`, which is wide enough for either range.
     */
    override fun ubyteType(): String = "SMALLINT"
    override fun byteType(): String = "SMALLINT"
    override fun longAutoincType(): String = "BIGINT AUTOINCREMENT"
    override fun floatType(): String = "FLOAT"
    override fun doubleType(): String = "DOUBLE"
    override fun uuidType(): String = "VARCHAR(36)"
    override fun binaryType(): String = "BINARY"
    override fun binaryType(length: Int): String = "BINARY($length)"
    override fun blobType(): String = "BINARY"
    override fun textType(): String = "VARCHAR"
    override fun dateTimeType(): String = "TIMESTAMP_NTZ"
    override fun jsonType(): String = "VARIANT"
    override fun arrayType(): String = "VARIANT"

    /** Snowflake reads a backslash in a string literal as an escape. */
    override val charsToEscapeInString: Map<Char, String> = mapOf('\'' to "''", '\\' to "\\\\")

    /** The application's date, time and date-time formats as Snowflake format models. */
    override val formatMap: Map<String, String> = run {
        // `single()` throws unless the transform returns exactly one pattern; both transforms
        // below always return a one-element list.
        val dateFormats = Formats.dateFormats.associateWith { transformDateFormat(it).single() }
        val timeFormats = Formats.timeFormats.associateWith { transformTimeFormat(it).single() }
        // Builds the cross product: n date formats and m time formats give n×m entries, each keyed
        // "dateKey timeKey".
        val dateTimeFormats = dateFormats.entries.flatMap { (dateKey, date) ->
            timeFormats.entries.map { (timeKey, time) -> "$dateKey $timeKey" to concatDateAndTime(date, time) }
        }
        // If keys collide, the later map in the sum wins, so a date-time entry overrides an equal
        // plain date or time key.
        dateFormats + timeFormats + dateTimeFormats
    }

    /**
     * Replacements run in order on the whole string, for example "dd*MM*yyyy" becomes "DD.MM.YYYY"
     * ("dd" to "DD", each "y" to "Y", "*" to ".").
     */
    override fun transformDateFormat(dateFormat: String): List<String> = listOf(
        dateFormat.replace("shortMonth", "MON")
            .replace("month", "MMMM")
            .replace("dd", "DD")
            .replace("y", "Y")
            .replace("*", "."),
    )

    /**
     * Trace of "HH:mm:ss.SSS": "SSS" to "FF3", "ss" to "SS", "HH" to "HH24", "mm" to "MI", giving
     * "HH24:MI:SS.FF3". No replacement's output matches a later pattern.
     */
    override fun transformTimeFormat(timeFormat: String): List<String> = listOf(
        timeFormat.replace("SSS", "FF3")
            .replace("ss", "SS")
            .replace("HH", "HH24")
            .replace("hh", "HH12")
            .replace("mm", "MI")
            .replace("a", "AM")
            .replace("HMTZ", "TZH:TZM")
            .replace("HTZ", "TZH"),
    )
}
