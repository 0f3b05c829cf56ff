/*
 * Builds a text label of an HTTP method, an API address and an elapsed duration, such as "POST
 * <apiUri> during: 2s".
 */
package ai.garrovio.backend.repositories.user.tables

import kotlin.time.Duration

class UserTablesRepositoryClientCreateItemsInlinedCallPostOrThrowClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override fun invoke(): Any =
        "$method $apiUri during: $duration"
}
