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
