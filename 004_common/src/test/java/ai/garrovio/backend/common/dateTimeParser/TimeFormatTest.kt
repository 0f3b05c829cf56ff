/*
 * Checks how times built from Unix seconds print in layouts written with the reference date
 * 2006-01-02 15:04:05. It covers UTC dates and week days, fractional seconds, and zone names and
 * offsets in summer and winter. It also covers the TZ rule used past a zone's last transition and
 * the quoting in parse error text. Before any test runs, four zone files from this machine are
 * zipped and put on the thread's context class loader.
 */
package ai.garrovio.backend.common.dateTimeParser

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class TimeFormatTest {
    companion object {
        // LocationLoader reads datetime/zoneinfo.zip (stored entries) from the context class loader:
        // build one from this machine's tz database.
        @JvmStatic
        @BeforeAll
        fun zoneInfo() {
            val root = Files.createTempDirectory("zoneinfo").toFile()
            File(root, "datetime").mkdirs()
            ZipOutputStream(File(root, "datetime/zoneinfo.zip").outputStream()).use { zip ->
                for (name in listOf("GMT", "UTC", "Europe/Berlin", "America/Sao_Paulo")) {
                    val bytes = File("/usr/share/zoneinfo/$name").readBytes()
                    zip.putNextEntry(ZipEntry(name).apply {
                        // A stored entry is not compressed, and ZipOutputStream needs its size and
                        // CRC set before its bytes are written.
                        method = ZipEntry.STORED
                        size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    })
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            val thread = Thread.currentThread()
            // The new loader has the old one as parent, so other classpath resources still resolve
            // through it.
            thread.contextClassLoader = URLClassLoader(arrayOf(root.toURI().toURL()), thread.contextClassLoader)
        }
    }

    /**
     * Builds the instant from Unix seconds and nanoseconds and places it in the named zone; a zone
     * that fails to load fails the test through !!.
     */
    private fun at(unixSec: Long, zone: String, nanos: Long = 0) = Unix(unixSec, nanos).In(location(zone)!!)

    @Test
    fun `formats dates, week days and clock in UTC`() {
        assertEquals("1970-01-01 00:00:00 Thursday Jan", at(0, "UTC").Format("2006-01-02 15:04:05 Monday Jan"))
        // 2024 is a leap year: February 29 is its 60th day
        assertEquals("Thu February 29 2024 day 060, 3:04 PM", at(1709219040, "UTC").Format("Mon January _2 2006 day 002, 3:04 PM"))
    }

    @Test
    fun `formats fractional seconds, zero-padded or trimmed`() {
        // 120,000,000 ns is 0.120 s: 000 pads to three digits, 999 trims the trailing zero, and
        // with no fraction 999 drops the dot as well.
        val t = at(0, "UTC", 120_000_000)
        assertEquals("00.120", t.Format("05.000"))
        assertEquals("00.12", t.Format("05.999"))
        assertEquals("00", at(0, "UTC").Format("05.999"))
    }

    @Test
    fun `applies the zone offset and name of the time zone in force`() {
        // 2024-07-03 09:46:40 UTC: summer time in Berlin, winter in Sao Paulo
        assertEquals("2024-07-03T11:46:40+02:00 CEST", at(1720000000, "Europe/Berlin").Format("2006-01-02T15:04:05Z07:00 MST"))
        assertEquals("2024-01-03 10:06:40 +0100 CET", at(1704272800, "Europe/Berlin").Format("2006-01-02 15:04:05 -0700 TZ"))
        assertEquals("2024-07-03 06:46:40 -03", at(1720000000, "America/Sao_Paulo").Format("2006-01-02 15:04:05 -07"))
        // At offset zero the Z07:00 layout prints Z instead of +00:00.
        assertEquals("1970-01-01T00:00:00Z", at(0, "UTC").Format("2006-01-02T15:04:05Z07:00"))
    }

    @Test
    fun `applies the zone's daylight saving rule after its last listed transition`() {
        // 2100-07-01 12:00 UTC and 2100-12-01 12:00 UTC, past the tz file's transitions: CET-1CEST,M3.5.0,M10.5.0/3
        assertEquals("2100-07-01 14:00 CEST", at(4118126400, "Europe/Berlin").Format("2006-01-02 15:04 MST"))
        assertEquals("2100-12-01 13:00 CET", at(4131345600, "Europe/Berlin").Format("2006-01-02 15:04 MST"))
    }

    @Test
    fun `quotes layouts and values in parse errors`() {
        // The value's quote is escaped with a backslash and its é as escaped UTF-8 bytes, while
        // the plain layout stays as written.
        assertEquals(
            "Error while parsing \"a\\\"b\\xc3\\xa9\" as \"2006\": cannot parse \"a\" as \"2006\"",
            ParseError("2006", "a\"bé", "2006", "a", "").toString(),
        )
    }
}
