package ai.garrovio.types.api.sources

import kotlinx.serialization.Serializable

/** A file reading setting (delimiter, quote, encoding, ...): guessed from the file, or given by the user. */
@Serializable
data class AutoOrUserProperty(
    val autoValue: String? = null,
    val userValue: String? = null,
) {
    /** The user's value when there is one, else the guessed one. */
    val value: String? get() = userValue ?: autoValue

    companion object {
        fun user(value: String): AutoOrUserProperty = AutoOrUserProperty(userValue = value)

        val userDefaultEncoding: AutoOrUserProperty = user(Charsets.UTF_8.name())
    }
}
