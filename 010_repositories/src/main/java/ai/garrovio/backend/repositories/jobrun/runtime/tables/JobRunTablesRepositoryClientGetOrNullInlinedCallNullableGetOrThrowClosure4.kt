/*
 * Produces, only when invoked, an error message naming the sync-server call's HTTP method and API
 * URI.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

internal class JobRunTablesRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(
private val method: String,
private val apiUri: String
) : () -> kotlin.Any {
override operator fun invoke(): kotlin.Any = "Error while calling a sync server: ${
method
} ${
apiUri
}"
}
