/*
 * Supplies, only when invoked, an error message naming the HTTP method and API URI of a sync
 * server call.
 */
package ai.garrovio.backend.repositories.groups.team

public class TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure4(
    public val method: String,
    public val apiUri: String,
) : Function0<Any> {
    public override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
