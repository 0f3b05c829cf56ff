/*
 * Builds a log message, only when invoked, naming the HTTP method, the URI and how long the call
 * took.
 */
package ai.garrovio.backend.repositories.user.functions

import kotlin.time.Duration

internal class UserFunctionsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(
	private val duration: Duration,
	private val method: String,
	private val apiUri: String,
)
	: () -> Any
{

	override operator fun invoke(): Any = "$method $apiUri during: $duration"
}
