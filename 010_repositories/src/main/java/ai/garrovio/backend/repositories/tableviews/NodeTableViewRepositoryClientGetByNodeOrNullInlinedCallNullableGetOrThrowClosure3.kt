/*
 * Produces on demand a timing message such as "GET base during: 1.5s".
 */
package ai.garrovio.backend.repositories.tableviews

import kotlin.time.Duration

class NodeTableViewRepositoryClientGetByNodeOrNullInlinedCallNullableGetOrThrowClosure3(private val duration: Duration, private val method: String, private val apiUri: String): Function0<Any> {
    override fun invoke() = "$method $apiUri during: $duration"
}
