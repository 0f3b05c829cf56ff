/*
 * Reports file send progress by logging each percentage at debug level through
 * JobRunTablesRepositoryClient's logger.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

internal class JobRunTablesRepositoryClientOnDestinationFileStoredClosure2 : suspend (Int) -> Unit {
    override suspend fun invoke(percent: Int) {
        JobRunTablesRepositoryClient.logger.debug { "sendFile: $percent%" }
    }
}
