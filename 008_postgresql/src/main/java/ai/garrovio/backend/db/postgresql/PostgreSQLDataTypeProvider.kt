/*
 * Adapts the shared SQL builder to PostgreSQL in three ways. It maps abstract column kinds to
 * PostgreSQL type names, wraps JSON and array values in JSONB PGobject instances, and converts
 * JDBC date and time values to java.time types in UTC. It also translates the application's date
 * and time patterns into PostgreSQL template tokens. formatMap is built once, when the object
 * initializes. For timetz and unknown column types, readTime hands off to timeValueFromDB.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.tools.datetime.Formats
import ai.garrovio.types.graph.settings.flow.FlowSettings
import org.postgresql.util.PGobject
import java.sql.ResultSet
import java.sql.Time
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.UUID

object PostgreSQLDataTypeProvider : DataTypeProvider() {
    override val blobAsStream: Boolean
        get() = true

    /**
     * Arrays are stored as JSONB like JSON, so arrayToDb and jsonToDb share one conversion.
     */
    override fun arrayType(): String {
        return "JSONB"
    }

    override fun jsonType(): String {
        return "JSONB"
    }

    override fun byteType(): String {
        return "SMALLINT"
    }

    override fun integerType(): String {
        return "INTEGER"
    }

    /**
     * NUMERIC is PostgreSQL's arbitrary-precision decimal, not a binary floating type.
     */
    override fun floatType(): String {
        return "NUMERIC"
    }

    override fun integerAutoincType(): String {
        return "SERIAL"
    }

    override fun longAutoincType(): String {
        return "BIGSERIAL"
    }

    override fun uuidType(): String {
        return "uuid"
    }

    override fun binaryType(): String {
        return "bytea"
    }

    /**
     * The length is ignored because bytea takes no length modifier.
     */
    override fun binaryType(length: Int): String {
        return binaryType()
    }

    override fun blobType(): String {
        return "bytea"
    }

    /**
     * The UUID object is passed through as is, not converted to text, for binding to a uuid
     * column.
     */
    override fun uuidToDB(value: UUID): Any {
        return value
    }

    override fun ubyteType(): String {
        return "SMALLINT"
    }

    /**
     * Maps each application pattern to its PostgreSQL equivalent, e.g. "yyyy-MM-dd" becomes
     * "YYYY-MM-DD"; MM is left as is because PostgreSQL also uses it for the month.
     */
    override val formatMap: Map<String, String> = run {
        val postgresDateFormats = Formats.dateFormats.associateWith {
            it.replace("y", "Y")
                .replace("shortMonth", "Mon").replace("month", "Month")
                .replace("dd", "DD")
        }
        // SSS is replaced before ss, so the SS produced from ss is not read again as milliseconds;
        // e.g. "HH:mm:ss.SSS" becomes "HH24:MI:SS.MS".
        val postgresTimeFormats = Formats.timeFormats.associateWith {
            it.replace("SSS", "MS")
                .replace("ss", "SS")
                .replace("HH", "HH24").replace("hh", "HH12")
                .replace("mm", "MI")
                .replace("a", "AM")
                .replace("HTZ", "TZH").replace("HMTZ", "TZH:TZM")
        }
        // Presized with load factor 0.9 so that filling it with every date-time pairing does not
        // trigger rehashing.
        val formatsNumber = 32768
        val formatsMap = HashMap<String, String>(formatsNumber, 0.9f)
        formatsMap.putAll(postgresDateFormats)
        formatsMap.putAll(postgresTimeFormats)
        // every date format combined with every time format
        val dateTimeFormats = postgresDateFormats.entries.flatMap { df ->
            postgresTimeFormats.entries.map { tf ->
                df.key + " " + tf.key to df.value + " " + tf.value
            }
        }.toMap()
        // Combined keys join both parts with a space, e.g. "yyyy-MM-dd HH:mm" maps to "YYYY-MM-DD
        // HH24:MI".
        formatsMap.putAll(dateTimeFormats)
        formatsMap
    }

    /**
     * Null stays null and an existing PGobject is returned unchanged. Any other value is typed
     * JSONB from its toString(); text failing isJSONValid is replaced by a fixed message object.
     */
    private fun anyJsonToDB(obj: Any?): Any? {
        return if (obj == null) {
            null
        } else if (obj is PGobject) {
            obj
        } else {
            val result = PGobject()
            result.type = jsonType()
            result.value =
                if (isJSONValid(obj.toString())) obj.toString() else """{ "message": "cannot parse this json value" }"""
            result
        }
    }

    override fun jsonToDb(obj: Any?): Any? {
        return anyJsonToDB(obj)
    }

    override fun arrayToDb(arr: Any?): Any? {
        return anyJsonToDB(arr)
    }

    /**
     * Chooses the conversion from the column's type name. For timestamptz, the instant is rendered
     * as UTC wall-clock time; timestamp and any other type go through Timestamp.toLocalDateTime. A
     * SQL NULL yields null.
     */
    override fun readDt(rs: ResultSet, index: Int): LocalDateTime? {
        return when (rs.metaData.getColumnTypeName(index)) {
            "timestamp" -> {
                rs.getTimestamp(index)?.toLocalDateTime()
            }

            "timestamptz" -> {
                rs.getTimestamp(index)?.let {
                    LocalDateTime.ofInstant(
                        it.toInstant(),
                        ZoneOffset.UTC
                    )
                }
            }

            else -> {
                rs.getTimestamp(index)?.toLocalDateTime()
            }
        }
    }

    /**
     * A plain time column has no offset, so its local time is labeled UTC.
     */
    override fun readTime(rs: ResultSet, index: Int): OffsetTime? {
        return when (rs.metaData.getColumnTypeName(index)) {
            "time" -> {
                rs.getTime(index)?.toLocalTime()?.let {
                    OffsetTime.of(
                        it,
                        ZoneOffset.UTC
                    )
                }
            }

            "timetz" -> {
                rs.getObject(index)?.let { timeValueFromDB(it) }
            }

            else -> {
                rs.getObject(index)?.let { timeValueFromDB(it) }
            }
        }
    }

    /**
     * Builds a SQL literal such as Cast('<text>' as <dateTimeType()>), with the value quoted by
     * quoteDT.
     */
    override fun dtValueToString(value: Any): String {
        return "Cast(${quoteDT(value.toString())} as ${dateTimeType()})"
    }

    override fun dateValueToString(value: Any): String {
        return "Cast(${quoteDT(value.toString())} as ${dateType()})"
    }

    override fun timeValueWithTimezoneToString(value: Any): String {
        return "Cast(${quoteDT(value.toString())} as ${timeType()})"
    }

    /**
     * A java.sql.Date becomes midnight UTC, and any other Date keeps its instant in UTC. A
     * LocalDateTime is tagged with Z without shifting its fields.
     */
    override fun dtValueFromDB(
        value: Any,
        flowSettings: FlowSettings?
    ): ZonedDateTime {
        return when (value) {
            is Date -> {
                if (value is java.sql.Date) {//if date without times
                    value.toLocalDate().atStartOfDay(ZoneOffset.UTC)
                } else {
                    value.toInstant().atZone(ZoneOffset.UTC)
                }
            }

            is LocalDateTime -> {
                ZonedDateTime.of(value, ZoneId.of("Z"))
            }

            else -> throw IllegalStateException("Unexpected value of type DateTime: $value of ${value::class.qualifiedName}")
        }
    }

    /**
     * A java.sql.Date keeps its calendar date; any other Date takes the date of its instant in
     * UTC.
     */
    override fun dateValueFromDB(
        value: Any,
        flowSettings: FlowSettings?
    ): LocalDate {
        return when (value) {
            is java.sql.Date -> {
                value.toLocalDate()
            }

            is Date -> {
                value.toInstant().atZone(ZoneOffset.UTC)
                    .toLocalDateTime().toLocalDate()
            }

            else -> throw IllegalStateException("Unexpected value of type Date: $value of ${value::class.qualifiedName}")
        }
    }

    override fun timeValueFromDB(
        value: Any,
        flowSettings: FlowSettings?
    ): OffsetTime {
        val result = when (value) {
            is Time -> {
                // Adding a day before the modulo folds negative millisecond values into the day.
                // For example, -3600000 gives (-3600000 + 86400000) % 86400000 = 82800000 ms,
                // which is 23:00.
                val msInDay = Duration.ofDays(1).toMillis()
                OffsetTime.of(
                    LocalTime.ofNanoOfDay(
                        // for correct negative times
                        ((value.time + msInDay) % (msInDay)) * 1_000_000
                    ),
                    ZoneOffset.UTC
                )
            }

            is String -> {
                // Expects ISO offset text such as "10:15:30+01:00".
                OffsetTime.parse(value)
            }

            is OffsetTime -> {
                value
            }

            else -> throw IllegalStateException("Unexpected value of type Time: $value of ${value::class.qualifiedName}")
        }
        return result
    }

    /**
     * Returns a single candidate pattern and turns "*" into ".".
     */
    override fun transformDateFormat(dateFormat: String): List<String> {
        return listOf(
            dateFormat.replace("dd", "DD")
                .replace("y", "Y")
                .replace("month", "Month")
                .replace("shortMonth", "Mon")
                .replace("*", ".")
        )
    }

    /**
     * After ss becomes SS, "ss.SSS" becomes "SS.US", using microseconds, whereas formatMap uses
     * MS.
     */
    override fun transformTimeFormat(timeFormat: String): List<String> {
        val it = timeFormat.replace("HH", "HH24")
            .replace("hh", "HH12")
            .replace("mm", "MI")
            .replace("ss", "SS")
            .replace("SSS", "US")
            .replace("a", "AM")
        // A TZ token yields two candidates: one with TZH:TZM, and one with the literal UTC in its
        // place.
        return if (it.contains("TZ")) {
            arrayOf(
                it.replace("TZ", "TZH:TZM"),
                it.replace("TZ", "UTC"),
            ).asList()
        } else {
            listOf(it)
        }
    }

    /**
     * Joins the two parts with a dot rather than a space.
     */
    override fun concatDateAndTime(date: String, time: String): String {
        return "$date.$time"
    }
}
