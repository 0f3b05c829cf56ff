/*
 * Each call returns an error message text naming the given method and apiUri.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

class FileLinksRepositoryClientGetOrNullLambdaInlinedCallNullableGetOrThrowClosure0x4(
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override fun invoke(): Any = "Error while calling a sync server: ${method} ${apiUri}"
}
