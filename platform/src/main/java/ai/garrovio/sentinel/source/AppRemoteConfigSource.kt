package ai.garrovio.sentinel.source

import ai.garrovio.sentinel.config.ConfigKey
import ai.garrovio.types.api.auth.FeatureFlagUserContext

/**
 * The remote configuration (feature flags and values) as the application reads it, for the signed-in user.
 * [lookup] asks the remote source for a key's value as text, for a user (null when nobody is signed in);
 * it answers null when the remote source has no value.
 */
class AppRemoteConfigSource(private val lookup: (key: String, user: FeatureFlagUserContext?) -> String?) {
    @Volatile
    private var user: FeatureFlagUserContext? = null

    /** Values are asked for [context] from now on: they may differ by user and plan. */
    fun setupUserContext(context: FeatureFlagUserContext) {
        user = context
    }

    /** Values are asked for no user, as after signing out. */
    fun resetUserContext() {
        user = null
    }

    fun getConfigString(key: ConfigKey): String? = lookup(key.key, user)
}
