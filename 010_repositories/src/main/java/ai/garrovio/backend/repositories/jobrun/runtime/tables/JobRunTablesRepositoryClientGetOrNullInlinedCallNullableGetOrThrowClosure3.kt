/*
 * Produces, only when invoked, a message giving the HTTP method, the API URI, then " during: " and
 * the duration.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import kotlin.time.Duration

internal class JobRunTablesRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure3(
private val duration: Duration,
private val method: String,
private val apiUri: String
) : () -> kotlin.Any {
override operator fun invoke(): kotlin.Any = "${
method
} ${
apiUri
} during: ${
duration
}"
}
