/*
 * Answers configuration questions from process environment variables and versionInfo, reading them
 * again on each call with nothing cached. Missing or unrecognised values fall back to defaults:
 * ./localData, DEV or Tabula.
 */
package ai.garrovio.backend.config

import ai.garrovio.backend.server.common.versionInfo
import ai.garrovio.tools.config.AppChannel
import ai.garrovio.tools.config.AppVariants

object GarrovioEnvironment {
    fun userHomePath(): String {
        val userDataEnv = System.getenv("USER_DATA")
        // A blank value such as "  " is treated like an unset one and gives ./localData.
        return if (userDataEnv.isNullOrBlank()) "./localData" else userDataEnv
    }

    fun appChannel(): AppChannel {
        for (channel in AppChannel.entries) {
            // Matching ignores case, so CHANNEL=beta selects BETA; when CHANNEL is unset,
            // equals(null) is false for every entry and DEV is returned.
            if (channel.name.equals(System.getenv("CHANNEL"), ignoreCase = true)) {
                return channel
            }
        }
        return AppChannel.DEV
    }

    fun appVariant(): AppVariants {
        for (variant in AppVariants.entries) {
            if (variant.name.equals(versionInfo.appName, ignoreCase = true)) {
                return variant
            }
        }
        return AppVariants.Tabula
    }

    fun appVersion(): String {
        return versionInfo.appVersion
    }

    fun isPrivateChannel(): Boolean {
        val channel = appChannel()
        // Every channel other than LATEST, BETA and NIGHTLY counts as private, including the DEV
        // fallback.
        return channel != AppChannel.LATEST && channel != AppChannel.BETA && channel != AppChannel.NIGHTLY
    }

    fun isLogServerEnabled(): Boolean {
        // The comparison is case-sensitive, so "TRUE" or "1" leave it disabled.
        return System.getenv("LOG_SERVER_ENABLED") == "true"
    }

    fun sentryBackendDsn(): String {
        val dsnFromEnv = System.getenv("SENTRY_BACKEND_DSN")
        // An unset or blank variable falls back to the built-in value below.
        if (!dsnFromEnv.isNullOrBlank()) return dsnFromEnv;
        return "https://<public-key>@o0.ingest.sentry.io/0"
    }

}
