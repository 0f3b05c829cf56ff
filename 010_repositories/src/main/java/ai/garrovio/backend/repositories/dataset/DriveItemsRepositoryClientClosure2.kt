/*
 * Captures an HTTP method, API URI and duration, and returns them as one descriptive string when
 * called as a no-argument function.
 */
package ai.garrovio.backend.repositories.dataset

import kotlin.time.Duration

class DriveItemsRepositoryClientClosure2(
                 duration: Duration,
                 method: String,
                 apiuri: String
): () -> Any {
    private val duration: Duration
    private val method: String
    private val apiUri: String

    init {
        this.duration = duration
        this.method = method
        this.apiUri = apiuri
    } //end init
    /**
     * For example, "GET items during: 2s".
     */
    override fun invoke()
        = "$method $apiUri during: $duration"
} //end class
