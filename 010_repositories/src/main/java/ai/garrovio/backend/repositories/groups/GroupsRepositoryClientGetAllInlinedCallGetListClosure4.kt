/*
 * Builds an error text naming the HTTP method and API URI of a call, freshly on each invoke.
 */
package ai.garrovio.backend.repositories.groups

class GroupsRepositoryClientGetAllInlinedCallGetListClosure4(
    private val method: String, private val apiUri: String
) : () -> Any {

    /**
     * @return error message.
     */
    override fun invoke(): String {
        return "Error while calling a sync server: $method $apiUri"
    }
}
