/*
 * On each invoke, returns the message "Error while calling a sync server:" followed by method and
 * apiUri.
 */
package ai.garrovio.backend.repositories.groups.team

class TeamsRepositoryClientGetAllInlinedCallGetListClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any? {
    override operator fun invoke(): Any? {
        return """Error while calling a sync server: $method $apiUri"""
    }
}
