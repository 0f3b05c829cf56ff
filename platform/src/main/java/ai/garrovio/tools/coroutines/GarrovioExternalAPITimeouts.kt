package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** Time limits of the calls to outside APIs. */
object GarrovioExternalAPITimeouts {
    /** The longest one call to an outside API may take. */
    val EXTERNAL_API_TIMEOUT: Duration = 2.minutes
}
