/*
 * Holds the default five-minute limit that emitWithTimeoutAndLog waits before giving up on an
 * emission and logging an error.
 */
package ai.garrovio.tools.multithread

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

object SubscriptionManagerConfig {
    val defaultSubscriptionTimeout: Duration = 5.minutes
}
