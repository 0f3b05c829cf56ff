/*
 * Immutable record of the application's name, distribution type, version, early-access flag and
 * expiry date.
 */
package ai.garrovio.backend.server.common

import java.time.LocalDate

data class VersionInfo(
    val appName: String,
    val distributionType: String,
    val appVersion: String,
    val eap: Boolean,
    val expDate: LocalDate
)
