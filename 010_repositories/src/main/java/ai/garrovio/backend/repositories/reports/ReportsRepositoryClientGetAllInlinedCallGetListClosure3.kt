/*
 * Builds a text label from the method, the API URI and the elapsed duration each time it is
 * invoked.
 */
package ai.garrovio.backend.repositories.reports

import kotlin.time.Duration

class ReportsRepositoryClientGetAllInlinedCallGetListClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any
{
    override fun invoke(): Any = "$method $apiUri during: $duration"
}
