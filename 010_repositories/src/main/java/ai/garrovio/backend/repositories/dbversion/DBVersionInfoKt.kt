/*
 * Parses a comma-separated string into a DBVersionInfo.
 */
@file:JvmName("DBVersionInfoKt")

package ai.garrovio.backend.repositories.dbversion

fun String.asRepositoryVersion() : DBVersionInfo {
    val versions = this.split(",")
    // For "id=7,hash=abc)", the id is 7 and the hash is "abc"; any other number of comma-separated
    // parts yields empty.
    return if (versions.size == 2) {
        DBVersionInfo(
            id = versions[0].substring(3).toInt(),
            versionHash = versions[1].substring(5, versions[1].length - 1)
        )
    } else {
        DBVersionInfo.empty
    }
}
