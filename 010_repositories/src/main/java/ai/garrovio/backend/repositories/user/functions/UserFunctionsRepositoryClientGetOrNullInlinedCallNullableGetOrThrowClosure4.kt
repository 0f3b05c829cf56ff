/*
 * Supplies, only when invoked, the error text for a sync-server call, naming its method and URI.
 */
package ai.garrovio.backend.repositories.user.functions

internal class UserFunctionsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(
	private val method: String,
	private val apiUri: String,
)
	: () -> Any
{

	override operator fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
