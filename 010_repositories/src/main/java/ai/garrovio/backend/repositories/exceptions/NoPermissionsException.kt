package ai.garrovio.backend.repositories.exceptions

/**
 * A special exception class to handle unauthorized requests.
 */
class NoPermissionsException : RuntimeException() {
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
