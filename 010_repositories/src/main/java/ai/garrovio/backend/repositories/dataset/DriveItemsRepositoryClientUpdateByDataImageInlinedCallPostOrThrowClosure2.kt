/*
 * Builds a log message that names a call's HTTP method, its target URI and the time it took.
 */
package ai.garrovio.backend.repositories.dataset

import kotlin.time.Duration

class DriveItemsRepositoryClientUpdateByDataImageInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any? {
    override fun invoke() = "$method $apiUri during: $duration"
}
