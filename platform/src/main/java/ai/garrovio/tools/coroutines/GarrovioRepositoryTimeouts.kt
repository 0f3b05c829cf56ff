package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** How long repeated saves of one repository item wait, so that only the last of a burst is written. */
object GarrovioRepositoryTimeouts {
    val SAVE_FILE_DEBOUNCE: Duration = 500.milliseconds
    val SAVE_FILE_VERSION_DEBOUNCE: Duration = 1.seconds
}
