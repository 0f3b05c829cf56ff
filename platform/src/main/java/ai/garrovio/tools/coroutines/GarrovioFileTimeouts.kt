package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long files and their links are kept. */
object GarrovioFileTimeouts {
    /** How long a file link fetched from the sync server stays cached. */
    val FILE_LINKS_CACHE_TIMEOUT: Duration = 5.minutes
}
