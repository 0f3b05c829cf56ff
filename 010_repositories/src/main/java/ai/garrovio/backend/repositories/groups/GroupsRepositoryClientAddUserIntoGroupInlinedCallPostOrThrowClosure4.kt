/*
 * Builds an error message naming the HTTP method and URI each time it is invoked.
 */
package ai.garrovio.backend.repositories.groups

class GroupsRepositoryClientAddUserIntoGroupInlinedCallPostOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): String = "Error while calling a sync server: $method $apiUri"
}
