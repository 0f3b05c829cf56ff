/*
 * Builds a timing message on demand, so 2 seconds for GET at "api" reads "GET api during: 2s".
 */
package ai.garrovio.backend.repositories.connector

import kotlin.time.Duration

class ConnectorsRepositoryClientFillCacheInvokeSuspendInlinedCallGetListClosure1x3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any
{
    override fun invoke() = "${method} ${apiUri} during: ${duration}"
}
