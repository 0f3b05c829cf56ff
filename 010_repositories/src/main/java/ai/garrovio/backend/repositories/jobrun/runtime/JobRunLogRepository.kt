/*
 * Defines storage for per-job-run log lines and SQL lists. Implementations supply the reads and
 * raw appends, while the default appendJobRunLog builds the stored text, writes it to the
 * application logger, then stores it through appendLog.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId

import java.io.PrintWriter
import java.io.StringWriter

interface JobRunLogRepository {
    suspend fun getSqlLogs(jobRunId: JobRunId): List<String>
    suspend fun appendJobRunSqlList(jobRunId: JobRunId, sql: List<String>)
    suspend fun getLogs(jobRunId: JobRunId): List<String>
    suspend fun appendJobRunLog(jobRunId: JobRunId, logEntry: String, t: Throwable? = null) {
        val toLog =
            if (t != null) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)

                // With a throwable, the stored entry becomes logEntry, CRLF, "Stacktrace:", then
                // the printed trace.
                t.printStackTrace(pw)
                "$logEntry\r\nStacktrace:$sw"
            } else logEntry

        if (t != null) {
            // The logger gets only the plain logEntry plus the throwable, not the combined text.
            logger.error(t) { logEntry }
        } else logger.debug { logEntry }

        return appendLog(jobRunId, toLog)
    }

    suspend fun appendJobRunLogItems(jobRunId: JobRunId, items: List<String>)
    suspend fun appendLog(jobRunId: JobRunId, logEntry: String)
}
