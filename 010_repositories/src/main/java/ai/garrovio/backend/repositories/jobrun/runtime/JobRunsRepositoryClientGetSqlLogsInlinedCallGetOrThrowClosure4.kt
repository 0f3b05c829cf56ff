/*
 * Builds an error message naming the failed call's method and URI, formatted only when invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

internal class JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure4(private val method: String, private val apiUri: String): () -> Any {
    override fun invoke(): Any {
        return "Error while calling a sync server: ${method} ${apiUri}"
    }
}
