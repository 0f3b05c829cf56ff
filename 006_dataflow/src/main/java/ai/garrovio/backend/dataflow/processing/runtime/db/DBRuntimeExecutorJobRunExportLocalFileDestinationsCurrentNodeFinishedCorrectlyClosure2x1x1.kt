/*
 * Supplies the message text for an export-to-local-file failure, embedding the caught exception's
 * message.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExportLocalFileDestinationsCurrentNodeFinishedCorrectlyClosure2x1x1(private val e: Exception) : Function0<Any> {
    override fun invoke(): Any = "Error while export node to local file: ${e.message}"
}
