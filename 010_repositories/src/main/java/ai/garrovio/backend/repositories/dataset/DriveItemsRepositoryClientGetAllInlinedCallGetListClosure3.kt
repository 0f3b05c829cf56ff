/*
 * Builds a lazy message naming the HTTP method, API URI and elapsed duration when invoked.
 */
package ai.garrovio.backend.repositories.dataset

import kotlin.time.Duration

class DriveItemsRepositoryClientGetAllInlinedCallGetListClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
  public override operator fun invoke(): Any =
      "$method $apiUri during: $duration"
}
