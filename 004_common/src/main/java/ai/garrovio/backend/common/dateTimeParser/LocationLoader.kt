/*
 * Reads a zip archive of compiled time-zone files from the classpath and turns each entry into a
 * Location that can be looked up by name. Object initialization runs in two stages:
 * loadTzinfoFromZip walks the zip's central directory and copies every uncompressed entry into
 * tzInfo, then loadLocationFromTZData parses each TZif blob into zones and transitions. Small
 * little-endian helpers serve the zip structures and big-endian extension readers serve the TZif
 * data; each reader returns the advanced position plus a value or success flag. Each Location also
 * caches the zone in effect for the current wall-clock second, chosen when it is parsed.
 */
package ai.garrovio.backend.common.dateTimeParser

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneOffset

object LocationLoader {
    val logger: KLogger = KotlinLogging.logger {}

    /**
     * Path is resolved against the classpath root, not the file system.
     */
    private val zoneInfoAndress = "datetime/zoneinfo.zip"
    /**
     * Resolved while the object initializes, so a missing resource makes getResource throw and the
     * whole object fail to initialize.
     */
    private val zoneInfoZip = getResource(zoneInfoAndress)
    /**
     * Zip end-of-central-directory signature, as read little-endian by get4.
     */
    private val zecheader = 0x06054b50
    /**
     * Central directory file header signature.
     */
    private val zcheader = 0x02014b50
    /**
     * Size of the end record with an empty archive comment; the parser assumes the record sits
     * exactly this far from the end.
     */
    private const val ztailsize = 22
    /**
     * Local file header signature, checked against each entry's data offset.
     */
    private val zheader = 0x04034b50


    /**
     * Indices into the six TZif header counts, in the order the header stores them.
     */
    private const val NUTCLocal = 0
    private const val NStdWall = 1
    private const val NLeap = 2
    private const val NTime = 3
    private const val NZone = 4
    private const val NChar = 5

    /**
     * Zip entry name mapped to its raw TZif bytes; a duplicate name overwrites the earlier entry.
     */
    private val tzInfo = mutableMapOf<String, ByteArray>()
    /**
     * Parsed locations; names whose data fails to parse are simply absent.
     */
    private val locationByName = mutableMapOf<String, Location>()

    /**
     * Properties initialize in textual order, so this block must stay below tzInfo and
     * locationByName or it would touch uninitialized maps.
     */
    init {
        loadTzinfoFromZip()
        tzInfo.forEach { (name, data) ->
            val location = loadLocationFromTZData(name, data)
            if (location != null) {
                locationByName[name] = location
            }
        }
    }

    /**
     * Uses the thread's context loader if present, else this class's loader; firstNotNullOf throws
     * if both are null.
     */
    private fun getResource(resourceName: String): URL {
        val loaders = listOf<ClassLoader?>(Thread.currentThread().contextClassLoader, LocationLoader::class.java.classLoader)
        val loader = loaders.firstNotNullOf { it }
        return requireNotNull(loader.getResource(resourceName)) { "resource $resourceName not found." }
    }

    /**
     * Widens without sign extension, so byte -1 becomes 255u rather than a negative value.
     */
    private fun Byte.asUInt(): UInt {
        return this.toUByte().toUInt()
    }

    /**
     * Little-endian 32-bit read; bytes 50 4B 05 06 give 0x06054b50. Returns 0 when fewer than four
     * bytes remain, which then fails any signature check.
     */
    private fun get4(b: ByteArray, pos: Int): Int {
        return if (b.size >= pos + 4) {
            ((b[pos].asUInt() or (b[pos + 1].asUInt() * 256u) or
                        ((b[pos + 2].asUInt() * 256u) * 256u) or
                        (((b[pos + 3].asUInt() * 256u) * 256u) * 256u)).toInt())
        } else {
            0
        }
    }

    /**
     * Little-endian 16-bit read, returning 0 past the end.
     */
    private fun get2(b: ByteArray, pos: Int): Int {
        return if (b.size >= pos + 2) {
            (b[pos].asUInt() or (b[pos + 1].asUInt() * 256u)).toInt()
        } else {
            0
        }
    }

    /**
     * Fills tzInfo from the archive's central directory; errors are logged, not thrown, and
     * entries read before an error are kept.
     */
    private fun loadTzinfoFromZip() {
        val wholeFile = zoneInfoZip.readBytes()
        var dataSize = wholeFile.size
        dataSize -= ztailsize
        // Start of the end record, 22 bytes before the end of the file.
        var position = wholeFile.size - ztailsize

        if (get4(wholeFile, position) != zecheader) {
            logger.error { "corrupt zip file $zoneInfoAndress" }
            return
        }
        // Total entry count sits at offset 10 and the central directory offset at 16 within the
        // end record.
        val n = get2(wholeFile, position + 10)
        var off = get4(wholeFile, position + 16)
        position = off.toInt()
        for (i in 0..<n) {
            val t = get4(wholeFile, position)
            if (t != zcheader) {
                logger.error { "Wrong start of zone descriptor" }
                // A bad signature means the directory walk is lost, so the remaining entries are
                // abandoned.
                break
            }
            // Central header offsets: 10 method, 24 uncompressed size, 28 name length, 30 extra
            // length, 32 comment length, 42 local header offset, 46 name.
            val meth = get2(wholeFile, position + 10)
            val size = get4(wholeFile, position + 24)
            val namelen = get2(wholeFile, position + 28)
            var xlen = get2(wholeFile, position + 30)
            val fclen = get2(wholeFile, position + 32)
            off = get4(wholeFile, position + 42)

            val zname = wholeFile.copyOfRange(position + 46, position + 46 + namelen)
            // Advances past the variable-length name, extra and comment fields to the next central
            // header.
            position += 46 + namelen + xlen + fclen
            // Only method 0 (stored) entries are copied, since nothing here inflates data.
            if (meth != 0) {
                logger.error { "unsupported compression for ${zname.decodeToString()} in $zoneInfoAndress" }
            } else {
                var pos = off.toInt()
                // The local header must repeat the signature, method, name length and name from
                // the central entry before its bytes are trusted.
                if (get4(
                        wholeFile,
                        pos
                    ).toUInt() != zheader.toUInt() || get2(wholeFile, pos + 8).toUInt() != meth.toUInt() || get2(
                        wholeFile,
                        pos + 26
                    ).toUInt() != namelen.toUInt() || wholeFile.copyOfRange(
                        pos + 30,
                        pos + 30 + namelen
                    ).decodeToString() != zname.decodeToString()
                ) {
                    logger.error { "corrupt zip file $zoneInfoAndress" }
                } else {
                    // The local extra field length can differ from the central one, so the data
                    // start is computed from the local value.
                    xlen = get2(wholeFile, pos + 28)
                    pos = off.toInt() + 30 + namelen + xlen
                    // A negative position is treated as counted back from the end of the file.
                    if (pos < 0) {
                        pos += wholeFile.size
                    }
                    // For stored entries the uncompressed size equals the stored byte count.
                    tzInfo[zname.decodeToString()] = wholeFile.copyOfRange(pos, pos + size.toInt())
                }
            }
        }
    }

    /**
     * Decodes up to the first NUL; from "CET\0CEST\0" at offset 0 this yields "CET", and without a
     * NUL the whole array is used.
     */
    private fun byteString(p: ByteArray): String {
        for (i in p.indices) {
            if (p[i] == (0).toByte()) {
                return p.decodeToString(0, i)
            }
        }
        return p.decodeToString()
    }

    /**
     * Returns the index of the first zone matching all three fields, or -1.
     */
    private fun findZone(zones: List<Zone>, name: String, offset: Int, isDST: Boolean): Int {
        zones.forEachIndexed { i, z ->
            if (z.name == name && z.offset == offset && z.isDST == isDST) {
                return i
            }
        }
        return -1
    }

    /**
     * On short data returns an empty array and the unchanged position; callers detect failure by
     * the size.
     */
    fun ByteArray.read(position: Int, n: Int): Pair<Int, ByteArray> {
        if (this.size < position + n) {
            return Pair(position, ByteArray(0))
        }
        val res = this.copyOfRange(position, position + n)
        return Pair(position + n, res)
    }

    /**
     * Big-endian read; bytes 00 00 0E 10 give 3600u. The flag is false when fewer than four bytes
     * remain.
     */
    fun ByteArray.big4(position: Int): Triple<Int, UInt, Boolean> {
        if (position + 4 > this.size) {
            return Triple(position, 0u, false)
        }
        val res = (this[position + 3].asUInt() or (this[position + 2].asUInt() shl 8)
                or (this[position + 1].asUInt() shl 16)
                or (this[position].asUInt() shl 24))
        return Triple(position + 4, res, true)
    }

    /**
     * Two big4 reads combined; the low half is zero-extended. On failure the returned position is
     * 0, not the input.
     */
    fun ByteArray.big8(position: Int): Triple<Int, Long, Boolean> {
        val (p1, n1, ok1) = this.big4(position)
        val (p2, n2, ok2) = this.big4(p1)
        if (ok1 && ok2) {
            return Triple(p2, (n1.toLong() shl 32) or n2.toLong(), true)
        }
        return Triple(0, 0L, false)
    }

    /**
     * Reads one unsigned byte.
     */
    fun ByteArray.byte_(position: Int): Triple<Int, UInt, Boolean> {
        if (position >= this.size) {
            return Triple(position, 0u, false)
        }
        val p = this.copyOfRange(position, position + 1)
        return Triple(position + 1, p[0].asUInt(), true)
    }

    /**
     * Takes everything from position to the end; the returned position is then the array size.
     */
    fun ByteArray.rest(position: Int): Pair<Int, ByteArray> {
        if (position >= this.size) {
            return Pair(position, ByteArray(0))
        }
        val res = this.copyOfRange(position, this.size)
        return Pair(this.size, res)
    }

    /**
     * Parses one TZif blob; every malformed case logs and returns null rather than throwing.
     */
    private fun loadLocationFromTZData(name: String, data: ByteArray): Location? {
        var ok1 = false
        var ok2 = false
        var ok3 = false
        var position = 0
        var n = mutableListOf<Int>()
        if (data.size == 0) {
            return null
        }
        val t1 = data.read(position, 4); position = t1.first
        if (t1.second.decodeToString() != "TZif") {
            logger.error { "malformed time zone information: should start with TZif" }
            return null
        }
        // Version byte followed by 15 reserved bytes.
        val p1 = data.read(position, 16); position = p1.first

        if (p1.second.size != 16) {
            logger.error { "malformed time zone information" }
            return null
        }
        // Version byte is NUL for version 1 or ASCII '2' or '3'.
        val version: Int = when (p1.second[0].toInt()) {
            0x00 -> 1
            0x32 -> 2
            0x33 -> 3
            else -> {
                logger.error { "malformed time zone information: wrong version ${p1.second[0]}" }
                return null
            }
        }
        // Six counts, stored in the order given by the index constants above.
        for (i in 0..<6) {
            val (p2, nn, ok) = data.big4(position)
            position = p2
            ok1 = ok
            if (!ok1) {
                logger.error { "malformed time zone information: couldn't read big4 at $position" }
                return null
            }
            n.add(nn.toInt())
        }
        var is64 = false
        // Version 1 leap records are 4-byte time plus 4-byte correction, hence 8 bytes each.
        if (version > 1) {
            // skip the 32-bit data
            var skip = n[NTime] * 4 +  // transition times
                    n[NTime] +  // transition index
                    n[NZone] * 6 +   // zone records
                    n[NChar] +    // abbreviations
                    n[NLeap] * 8 +    // leap-second records
                    n[NStdWall] +   // standard/wall indicators
                    n[NUTCLocal]
            skip += 20                          // magic and version header of the second part

            // Moves past the 32-bit block to the second header, whose counts describe the 64-bit
            // block.
            position = data.read(position, skip).first

            // If version == 2 or 3, the second half of the file
            // is formatted with 64-bit times.  So we'll discard
            // the 32-bit data and parse the header again.
            is64 = true

            n = mutableListOf()
            for (i in 0..<6) {
                val (p3, nn, ok) = data.big4(position)
                position = p3
                ok2 = ok
                if (!ok2) {
                    logger.error { "malformed time zone information: couldn't read big4 at $position" }
                    return null
                }
                n.add(nn.toInt())
            }
        }
        // Bytes per transition time and per leap-record time field.
        val size = if (is64) 8 else 4

        // Read, distribute, and check consistency of data.
        val (p4, txtimes) = data.read(position, n[NTime] * size);
        position = p4
        // One zone-type index byte per transition.
        val (p5, txzones) = data.read(position, n[NTime]); position = p5
        // Each zone record is a 4-byte offset, a DST byte and an abbreviation index byte.
        val (p6, zonedata) = data.read(position, n[NZone] * 6); position = p6
        val (p7, abbrev) = data.read(position, n[NChar]); position = p7
        // Leap records are read only to advance the position and are then discarded.
        run { val (p, created) = data.read(position, n[NLeap] * (size + 4)); position = p }

        // The standard/wall and UT/local indicator arrays may be shorter than the transition
        // count.
        val (p8, isstd) = data.read(position, n[NStdWall]); position = p8
        val (p9, isutc) = data.read(position, n[NUTCLocal]); position = p9

        // At least one byte must follow the data block, so data that ends exactly after the
        // indicators is rejected.
        if (position >= data.size) {
            logger.error { "malformed time zone information: ran out of data" }
            return null
        }

        var extend = ""
        var rest: ByteArray
        var (p10, rest1) = data.rest(position); rest = rest1; position = p10
        // The footer counts only when framed by newlines; "\nCET-1CEST,M3.5.0,M10.5.0/3\n" yields
        // the text between them, otherwise extend stays empty.
        if (rest.size > 2 && rest[0] == (10).toByte() && rest[rest.size-1] == (10).toByte()) {
            extend = rest.decodeToString(1, rest.size-1)
        }
        // Zones
        val nzone = n[NZone]
        if (nzone == 0) {
            logger.error { "malformed time zone information: no zones in the file" }
            return null
        }
        position = 0
        val zones = mutableListOf<Zone>()
        for (i in 0..<nzone) {
            var offset: UInt
            var isDST: UInt
            var nameOffset: UInt
            // The offset is read unsigned and toInt restores the sign; FF FF F1 F0 becomes -3600.
            val (p11, of, ok) = zonedata.big4(position); position = p11; offset = of
            ok1 = ok
            if (!ok1) {
                logger.error { "malformed time zone information: couldn't read offset big4 at $position"}
                return null
            }
            val (p12, id, ok21) = zonedata.byte_(position); position = p12; isDST = id
            ok2 = ok21
            if (!ok2) {
                logger.error { "malformed time zone information: couldn't read isDST byte at $position" }
                return null
            }
            val (p13, nameoff, ok22) = zonedata.byte_(position); position = p13; nameOffset = nameoff
            ok3 = ok22
            // The abbreviation index must point inside abbrev.
            if (!ok3 || nameOffset.toInt() >= abbrev.size) {
                logger.error { "malformed time zone information: couldn't read nameOffset byte at $position" }
                return null
            }
            zones.add(Zone(
                byteString(abbrev.copyOfRange(nameOffset.toInt(), abbrev.size)),
                offset.toInt(),
                isDST != 0u)
                )
        }

        // Transition times.
        position = 0
        val tx = mutableListOf<ZoneTrans>()
        // Each transition takes its time from txtimes and its zone index from txzones at the same
        // index.
        for (i in 0..<n[NTime]) {
            var t: Long
            if (!is64) {
                val (p14, tt, ok) = txtimes.big4(position); position = p14; t = tt.toLong()
                ok1 = ok
                if (!ok1) {
                    logger.error { "malformed time zone information: couldn't read transitionTime big4 of tx$i at $position" }
                    return null
                }
            } else {
                val (p15, tt, ok) = txtimes.big8(position); position = p15; t = tt
                ok1 = ok
                if (!ok1) {
                    logger.error { "malformed time zone information: couldn't read transitionTime big8 of tx$i at $position" }
                    return null
                }
            }
            // The transition's zone index must name one of the parsed zones.
            if (txzones[i].toInt() >= zones.size) {
                logger.error { "malformed time zone information: txzones index is too big at $position"}
                return null
            }
            // A missing indicator byte counts as false.
            tx.add(ZoneTrans(
                t,
                txzones[i].toInt(),
                i < isstd.size && isstd[i] != (0).toByte(),
                i < isutc.size && isutc[i] != (0).toByte(),
            ))
        }
        // With no transitions, one sentinel at the earliest time keeps zone 0 in effect
        // everywhere.
        if (tx.isEmpty()) {
            tx.add(ZoneTrans(Long.MIN_VALUE, 0, false, false))
        }
        // Now we might do something relative to UTC because it's simple to calculate tx time from utc to local values, but considering daylight time change we need actual time
        // So if we try to do that we need to load actual time zone from OS every time

        val sec = LocalDateTime.now().toEpochSecond(ZoneOffset.of(ZoneOffset.UTC.id)) // == time local wall clock
        var start: Long = 0
        var end: Long = 0
        var cacheZone = Zone("GMT", 0, false)
        // Finds i with tx[i] <= sec < tx[i+1], or the last transition if sec is beyond it. If sec
        // precedes the first transition nothing matches, leaving start and end at 0 and the GMT
        // zone.
        var i=0; while (i < tx.size) {
            if (tx[i].transitionTime > sec || (i+1 != tx.size && sec >= tx[i+1].transitionTime)) {
                i++
                continue
            }
            start = tx[i].transitionTime
            end = Long.MAX_VALUE
            cacheZone = zones[tx[i].index]
            // The next transition bounds the cached period.
            if (i+1 < tx.size) {
                end = tx[i+1].transitionTime
            } else if (extend != "") {
                val (tzinfo, ok) = tzset(extend, end, sec)
                if (ok) {
                    start = tzinfo.start
                    end = tzinfo.end
                    // Looks for an existing zone named after the location with the same offset and
                    // DST flag, otherwise builds a new one.
                    val zoneIdx = findZone(zones, name, tzinfo.offset, tzinfo.isDst)
                    cacheZone = if(zoneIdx != -1) zones[zoneIdx]
                    else Zone(name, tzinfo.offset, tzinfo.isDst)
                }
            }
            break
        }

        return Location(name, zones, tx, extend, start, end, cacheZone)
    }

    /**
     * Returns null when the name is unknown or its data failed to parse.
     */
    fun locationByName(name: String): Location? {
        // Fallback used only when no location was parsed: reloads the zip if needed and parses the
        // requested entry on each call without caching it, and without the special names below.
        if (locationByName.isEmpty()) {
            if (tzInfo.isEmpty()) {
                loadTzinfoFromZip()
            }
            //  What if tzinfo is unavailable for the system? We need the go version ( or zoneinfo.zip ). Do we need all the locations?
            if (tzInfo[name] == null) {
                return null
            }
            return loadLocationFromTZData(name, tzInfo[name]!!)
        }
        // Empty and "UTC" map to the shared UTC location and "Local" to localLocation(), before
        // any lookup in the parsed map.
        return when (name) {
            "", "UTC" -> Constants.UTC
            "Local" -> localLocation()
            else -> {
                locationByName[name]
            }
        }
    }
}
