/*
 * Formats a method, a URI and a duration into one text, "<method> <uri> during: <duration>",
 * returned as Any?.
 */
package ai.garrovio.backend.repositories.user.functions

import kotlin.time.Duration

class UserFunctionsRepositoryClientCreateInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any? {

    override fun invoke(): Any? =
        "$method $apiUri during: $duration"
}
