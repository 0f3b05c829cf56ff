package ai.garrovio.tools.tools

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** Ids for new items. */
object IdGenerator {
    fun generateId(): String = UUID.randomUUID().toString()

    private val random = SecureRandom()

    /** A random secret (32 bytes) as URL-safe Base64, for API keys. */
    fun generateRandomBase64(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
}

val idGenerator: IdGenerator get() = IdGenerator
