/*
 * Supplies an error message naming the method and API address of a sync-server call, built when
 * invoked.
 */
package ai.garrovio.backend.repositories.groups.team

class TeamsRepositoryClientGetUserTeamInlinedCallNullableGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any? {
    override fun invoke(): String {
        return "Error while calling a sync server: $method ${apiUri}"
    }
}
