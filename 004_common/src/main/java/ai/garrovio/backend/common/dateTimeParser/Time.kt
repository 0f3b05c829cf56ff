/*
 * Stores an instant as two packed long words plus an optional Location, and derives calendar
 * fields and formatted text from them. Every field read first goes through abs() or locabs(),
 * which add the location's UTC offset and rebase the seconds onto the absolute zero year; absDate,
 * absClock and absWeekday then split that count. AppendFormat walks a layout with nextStdChunk and
 * works out date and clock fields at most once per call. addSec, setLoc1 and In change the object
 * in place rather than returning a copy, and setLoc1 always clears the monotonic part first.
 */
package ai.garrovio.backend.common.dateTimeParser

import java.sql.Date
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.roundToLong

/**
 * wall keeps nanoseconds in its low 30 bits; when any bit above bit 30 is set, it also carries a
 * seconds field and ext is not used for seconds. Otherwise ext holds the seconds. A null loc reads
 * as UTC in Location().
 */
class Time(private var wall:Long, private var ext:Long, private var loc:Location?) {

    companion object {
        fun utcNow(): LocalDateTime {
            return LocalDateTime.now(ZoneOffset.UTC)
        }
    }

    /**
     * The 30-bit mask keeps only the nanosecond part and drops the flag and seconds bits.
     */
    private fun nsec():Long{
        return wall and 0x3fffffffL
    }

    /**
     * shl 1 drops bit 63, then ushr 31 brings the 33-bit seconds field (bits 30 to 62) down as
     * unsigned, counted from wallToInternal.
     */
    private fun sec():Long{
        // With the monotonic flag set, the wall seconds live in the upper bits of wall.
        return if ((wall and 0x7fffffffL.inv()) != 0L) Constants.wallToInternal + (wall shl 1 ushr 31)
        else ext
    }

    /**
     * abs and locabs both start from this Unix-epoch second count.
     */
    internal fun unixSec():Long{
        return sec() + Constants.internalToUnix
        }

    private fun IsZero():Boolean {
        return sec() == 0L && nsec() == 0L
    }

    /**
     * Produces local seconds since the absolute zero year: Unix seconds plus the zone offset valid
     * at that instant, e.g. +7200 for a UTC+2 zone. A null or "Local" location is passed through
     * get first.
     */
    fun abs():Long {
        var l = loc
        if (l == null || l.name == "Local") {
            l = get(l)
        }
        var sec = unixSec()
        if (l != Constants.UTC){

            // Lookup the location's UTC offset for sec.
            sec += if (l.cacheStart <= sec && sec < l.cacheEnd) {
                l.cacheZone.offset
            } else {
                l.lookup(sec).offset
            }.toLong()

        }
        // Rebasing onto the absolute zero year is what absDate, absClock and absWeekday expect.
        return sec + (Constants.unixToInternal + Constants.internalToAbsolute)
    }

    /**
     * With full false, absDate fills only year and yday, so Year and YearDay skip the month
     * search.
     */
    private fun date(full:Boolean): DateInfo {
        return absDate(abs(), full)
    }

    fun Year(): Int {
        return date(false).year
    }

    private fun Month(): Month {
        return date(true).month
    }

    private fun Day():Int {
        return date(true).day
    }
    
    private fun Weekday(): Weekday {
        return absWeekday(abs())
    }

    private fun Clock(): TimeInfo {
        return absClock(abs())
    }

    fun Hour(): Int {
        // The local seconds of the day are divided into hours, e.g. abs % 86400 = 49530 gives 13.
        return (abs() % 86400).toInt() / 3600
    }

    private fun Minute(): Int {
        return (abs() % 3600).toInt() / 60
    }

    private fun Second(): Int {
        return (abs() % 60).toInt()
    }

    private fun Nanosecond(): Int {
        return nsec().toInt()
    }

    private fun YearDay():Int {
        return date(false).yday
    }

    /**
     * A null loc means UTC, so this never returns null.
     */
    private fun Location(): Location {
        var c = loc
        if (c == null) {
            c = Constants.UTC
        }
        return c
    }

    /**
     * Adds d seconds. While the monotonic flag is set, it tries to keep the sum inside the packed
     * wall seconds field.
     */
    internal fun addSec(d: Long) {
        if ((wall and 0x7fffffffL.inv()) != 0L) {
            val sec = (wall shl 1) ushr 31
            val dsec = sec + d
            // The result must fit the 33-bit unsigned field; only then is it written back with
            // nanoseconds and the flag kept.
            if (0L <= dsec && dsec <= (1L shl 33) - 1){
                wall = (wall and 0x3fffffffL) or (dsec shl 30) or Constants.hasMonotonic
                return
            }
            // Out of range, the seconds move into ext, and the addition below applies to ext.
            stripMono()
        }

        // On overflow, clamp to the largest or smallest wall value.
        val sum = ext + d
        ext = if (sum > ext == (d >0)) sum else if (d >0) Long.MAX_VALUE else -1073741824L
    }

    /**
     * Changes this object in place, and it always strips the monotonic part before storing the new
     * location.
     */
    @JvmName(name = "setLoc1")
    fun setLoc1(loc: Location) {
        if (loc == Constants.UTC) {
            this.loc = null
        }
        stripMono()
        this.loc = loc
    }

    /**
     * Copies the packed seconds into ext and keeps only the nanoseconds in wall, so sec() then
     * reads ext.
     */
    private fun stripMono(){
        if ((wall and 0x7fffffffL.inv()) != 0L) {
            ext = sec()
            wall = wall and 0x3fffffffL
        }
    }

    private data class LocabsInfo(
        val name: String,
        val offset: Int,
        val abs: Long
    )

    /**
     * Same offset logic as abs(), but it also returns the zone name and offset that AppendFormat
     * and the Java conversions need.
     */
    private fun locabs() : LocabsInfo {
        var l = loc
        val name: String
        var offset = 0
        if (l == null || l.name == "Local") {
            l = get(l)
        }
        var sec = unixSec()
        if (l != Constants.UTC) {
            if (l.cacheStart <= sec && sec < l.cacheEnd) {
                name = l.cacheZone.name
                offset = l.cacheZone.offset
            } else {
                val zone = l.lookup(sec)
                name = zone.name
                offset = zone.offset
            }
            sec += offset.toLong()
        } else {
            // The UTC location reports offset 0 and name "UTC" without a zone lookup.
            name = "UTC"
        }
        val abs = sec + (Constants.unixToInternal + Constants.internalToAbsolute)
        return LocabsInfo(name, offset, abs)
    }

    /**
     * Formats with the "TZ" layout. When the monotonic flag is set, it also appends " m=" followed
     * by ext read as a signed nanosecond count.
     */
    fun asString(): String {
        val t = this
        var s = t.Format("2006-01-02 15:04:05.999999999 TZ")
        if ((t.wall and 0x7fffffffL.inv()) != 0L) {
            var m2 = t.ext
            var sign ='+'
            if (t.ext < 0) {
                sign = '-'
                m2 = -m2
            }
            // Splits ext into nanoseconds m2, seconds m1 and billions of seconds m0, e.g. ext
            // 1500000000 gives m0 0, m1 1, m2 500000000, which is printed as "+1.500000000".
            var m1 = m2 / 1e9.roundToLong()
            m2 = m2 % 1e9.roundToLong()
            val m0 = m1 / 1e9.roundToLong()
            m1 = m1 % 1e9.roundToLong()
            val buf = StringBuilder(32)
            buf.append(" m=")
            buf.append(sign)
            // The seconds are zero-padded to 9 digits only when a leading m0 part was printed.
            val wid =  if(m0 !=0L){
                buf.append(m0)
                9
            }else 0
            append(buf,m1, wid)
            buf.append('.')
            append(buf,m2, 9)
            s += buf
        }
        return s
    }

    /**
     * Builds a constructor-call style string from the local fields: year, month, day, hour,
     * minute, second, nanosecond and location name.
     */
    private fun GoString(): String {
        val buf = StringBuilder()

        buf.append("time.Date(")
        append(buf, Year(), 0)

        val m = Month()
        // Months inside January..December are written by name; any other id is written as a bare
        // number.
        if (Month.January.id <= m.id && m.id <= Month.December.id) {
            buf.append(", time.")
            buf.append(Month().toString())
        } else {
            buf.append(m.id.toString())
        }
        buf.append(", ")
        buf.append(Day())
        buf.append(", ")
        buf.append(Hour())
        buf.append(", ")
        buf.append(Minute())
        buf.append(", ")
        buf.append(Second())
        buf.append(", ")
        buf.append(Nanosecond())
        buf.append(", ")
        val loc = Location().name
        when (loc) {
            "UTC" -> {
                buf.append("time.UTC")
            }
            "Local" -> {
                buf.append("time.Local")
            }
            else -> {
                buf.append("time.Location(").append(loc.quote()).append(")")
            }
        }
        buf.append(")")
        return buf.toString()
    }

    fun Format(layout:String): String {
        val b = AppendFormat(StringBuilder(), layout)
        return b.toString()
    }

    private data class TimeInfo(
        val hour:Int,
        val min:Int,
        val sec:Int
    )

    /**
     * Splits the seconds of the day into fields, e.g. 3723 gives 1, 2, 3.
     */
    private fun absClock(abs: Long): TimeInfo {
        var sec = abs % 86400
        val hour = sec / 3600
        sec -= hour * 3600
        val min = sec / 60
        sec -= min * 60
        return TimeInfo(hour.toInt(), min.toInt(), sec.toInt())
    }

    /**
     * Appends this time rendered by layout to buf. The zone data is read once, and the local date
     * and clock are computed lazily.
     */
    private fun AppendFormat(buf: StringBuilder, layout: String): StringBuilder {
        var layout1 = layout
        val (name, offset, absLocal) = locabs()

        // Each iteration generates one std value.
        var year = -1
        var month = Month.January
        var day = -1
        var yday = -1
        var hour = -1
        var min = -1
        var sec = -1
        // nextStdChunk returns the literal text before the next layout element, the element's code
        // and the remaining layout.
        while (layout1 != "") {
            val (prefix,std, suffix)  = nextStdChunk(layout1)
            if (prefix != "") buf.append(prefix)
            // Code 0 means no element was found: the prefix was the whole remaining layout and has
            // already been appended.
            if (std == 0) {
                break
            }
            layout1 = suffix


            // Compute year, month, day if needed.
            if (year < 0 && (std and 0x100) != 0) {
                val date = absDate(absLocal, true)
                year = date.year
                month = date.month
                day = date.day
                yday = date.yday
                yday ++
            }



            // Compute hour, minute, second if needed.
            if (hour < 0 && (std and 0x200) != 0) {
                val (hour1, min1, sec1) = absClock(absLocal)
                hour = hour1
                min = min1
                sec = sec1
            }

            // The low 16 bits select the layout element, the bits above hold its argument.
            val std1 = std and 0xffff

            when(std1){
                // Writes the zone name, or if the name is empty, the sign and hhmm, e.g. offset
                // 19800 gives z 330 and "+0530".
                23, 24 -> {
                    if(name != "") {
                        buf.append(name)
                        continue
                    }
                    var z = offset /60
                    if(z < 0){
                        buf.append('-')
                        z = -z
                    }else{
                        buf.append('+')
                    }
                    append(buf,z / 60, 2)
                    append(buf,z % 60, 2)
                }
                // z is the offset in whole minutes, e.g. -19800 gives "-0530", while 3600 with
                // code 28 gives "+01:00". zsign keeps the seconds for the codes that print them.
                25, 26, 27, 28, 29, 30, 31, 32, 33, 34 -> {

                    // Ugly special case. We cheat and take the "Z" variants
                    // to mean "the time zone as formatted for ISO 8601".
                    if (offset == 0 && (std == 25 || std == 28 ||
                                (std == 26 || std == 27 || std == 29)))
                    {
                        buf.append('Z')
                    }else {
                        var z = offset / 60 //convert to minutes
                        var zsign = offset
                        if (z < 0) {
                            buf.append('-')
                            z = -z
                            zsign = -zsign
                        }else {
                            buf.append('+')
                        }
                        append(buf,z / 60,2 )
                        // Codes 28, 29, 33 and 34 put a colon after the hours; 32 and 27 leave out
                        // minutes; 26, 29, 31 and 34 add seconds.
                        when(std) {
                            28, 29, 33, 34 ->
                            {
                                buf.append(':')
                            }
                        }
                        if (std != 32 && std != 27) {
                            append(buf,z % 60,2 )
                        }
                        when(std){
                            26, 29, 31, 34 ->
                            {
                                when(std){
                                    29, 34 ->
                                    {
                                        buf.append(':')
                                    }
                                }
                                append(buf,zsign % 60,2 )
                            }
                        }
                    }
                }
                35, 36 -> {
                    // The digit count sits above bit 16 of std; code 36 trims trailing zeros.
                    formatNano(buf, Nanosecond(), std shr 16, (std and 0xffff) == 36)
                }

                257 -> {
                    buf.append(month.toString())
                }

                258 -> {
                    buf.append(month.toString().take(3))
                }

                259 -> {
                    buf.append(month.id)
                }
                260 -> {
                    append(buf, month.id, 2)
                }
                261 -> {
                    buf.append(absWeekday(absLocal).toString())
                }
                262 -> {
                    buf.append(absWeekday(absLocal).toString().take(3))
                }
                263 -> {
                    buf.append(day)
                }
                264 -> {
                    // Space-pads the day to two characters, e.g. 7 gives " 7".
                    if(day <10){
                        buf.append(' ')
                    }
                    buf.append(day)
                }
                265 -> {
                    append(buf, day, 2)
                }
                266 -> {
                    // Space-pads the day of the year to three characters, e.g. 5 gives "  5".
                    if(yday <100){
                        buf.append(' ')
                        if(yday <10){
                            buf.append(' ')
                        }
                    }
                    buf.append(yday)
                }
                267 ->{
                    append(buf, yday, 3)
                }
                275 -> {
                    append(buf, year,4)
                }
                276 -> {
                    // Takes the absolute value of the year, so 2024 gives "24".
                    val y = year
                    append(buf,Math.abs(y) % 100,2 )
                }
                524 -> {
                    append(buf, hour,2)
                }
                525 ->{
                    // 12-hour clock: hour 0 becomes 12 and 13 becomes 1.
                    var hr = hour %12
                    if(hr==0){
                        hr = 12
                    }
                    buf.append(hr)
                }
                526 ->{
                    var hr = hour %12
                    if(hr==0){
                        hr = 12
                    }
                    append(buf, hr, 2)
                }
                527 ->{
                    buf.append(min)
                }
                528 -> {
                    append(buf, min, 2)
                }
                529 ->{
                    buf.append(sec)
                }

                530 -> {
                    append(buf, sec, 2)
                }

                533 ->{
                    // Any hour from 12 to 23 counts as PM.
                    if (hour >= 12){
                        buf.append("PM")
                    }else buf.append("AM")
                }

                534 ->{
                    if (hour >= 12){
                        buf.append("pm")
                    }else buf.append("am")
                }
            }
        }
        return buf
    }

    /**
     * Writes the nanoseconds as a 9-digit zero-filled fraction and keeps the first n digits (at
     * most 9). With trim, trailing zeros are dropped, e.g. 120000000 gives ".12". If nothing is
     * left, nothing is written, not even the dot.
     */
    private fun formatNano(b: StringBuilder, nanosecArg:Int, nArg:Int, trim:Boolean):StringBuilder {
        var nanosec = nanosecArg
        var n = nArg
        // Format nanoseconds as a <=9-digit fraction.
        var u = nanosec
        val buf = MutableList<String>(9){""}
        var start = buf.size
        while (start > 0){
            start --
            buf[start] = (u % 10).toString()
            u /= 10
        }

        // Figure out how many digits to keep.
        if (n > 9) {
            n = 9
        }

        if (trim) {
            while (n > 0 && buf[n - 1] == "0"){
                n--
            }
            if (n==0){
                return b
            }
        }
        b.append('.')
        buf.take(n).forEach {
            b.append(it)
        }
        return b
    }

    /**
     * Returns this same object after changing its location, not a new Time.
     */
    fun In(loc: Location): Time {
        this.setLoc1(loc)
        return this
    }

    /**
     * absolute minus the two constants is the Unix second shifted by the zone offset, that is, the
     * local wall clock. Reading it as UTC and attaching the offset gives back the same instant,
     * e.g. Unix 0 at +3600 gives 1970-01-01T01:00+01:00.
     */
    fun toJavaDate():ZonedDateTime{
        val (_,offset,absolute) = locabs()
        val zonedDate = ZonedDateTime.of(
            LocalDateTime.ofEpochSecond(
                absolute - (Constants.unixToInternal + Constants.internalToAbsolute),
                Nanosecond(),
                ZoneOffset.ofTotalSeconds(0)
            ),
            ZoneOffset.ofTotalSeconds(offset)
        )
        return zonedDate
    }

    /**
     * The date is the calendar day of the location's wall clock; offset is not used after the
     * destructuring.
     */
    fun toDate(): Date {
        val (_,offset,absolute) = locabs()
        val localDate = LocalDateTime.ofEpochSecond(
            absolute - (Constants.unixToInternal + Constants.internalToAbsolute),
            Nanosecond(),
            ZoneOffset.UTC
        )
        return Date.valueOf(localDate.toLocalDate())
    }

    /**
     * The Timestamp is built from the location's wall-clock fields through
     * Timestamp.valueOf(LocalDateTime).
     */
    fun toTimestamp(): Timestamp {
        val (_,offset,absolute) = locabs()
        val localDate = LocalDateTime.ofEpochSecond(
            absolute - (Constants.unixToInternal + Constants.internalToAbsolute),
            Nanosecond(),
            ZoneOffset.UTC
        )
        return Timestamp.valueOf(localDate)
    }
}
