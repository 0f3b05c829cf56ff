/*
 * Builds a one-line text from the method, the API URI and the duration, such as "POST A during:
 * 2s".
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

class JobRunsRepositoryClientStartJobRunByFlowIdInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : Function0<Any> {
    override fun invoke(): Any {
        return "" + method + " " + apiUri + " during: " + duration
    }
}
