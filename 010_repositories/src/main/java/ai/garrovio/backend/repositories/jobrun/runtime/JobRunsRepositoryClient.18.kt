package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

public class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {
  // Posts the SQL statements of a job run, times the request and turns failures into results,
  // which are not passed on to the caller.
  public override suspend fun appendJobRunSqlList(jobRunId: JobRunId, sql: List<String>) {
    try {
      val operationName = "appendJobRunSqlList"
      val id = jobRunId.id
      val path = "$operationName/$id"
      val invocationMethod = "POST"
      val invocationUri = "$apiUri/$path"
      try {
        val logger = Client.logger
        val warnThreshold = 500.milliseconds
        val warnOnly = true
        val start = TimeSource.Monotonic.markNow()
        val invocationResponse: HttpResponse = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK,
            JobRunsRepositoryClientClosure5(this, this, path, sql))
        val duration = start.elapsedNow()
        if (duration > warnThreshold) {
          logger.warn(JobRunsRepositoryClientClosure6(duration, invocationMethod, invocationUri))
        } else if (!warnOnly) {
          logger.debug(JobRunsRepositoryClientClosure7(duration, invocationMethod, invocationUri))
        }
        val contentLength = invocationResponse.contentLength()
        if (contentLength == 0L) {
          Result.failure<Unit>(EmptyResponseException("No response from ${invocationUri}"))
        } else {
          val body: Unit? = invocationResponse.call.body<Unit?>()
          if (body == null) {
            Result.failure<Unit>(EmptyResponseException("No response from ${invocationUri}"))
          } else {
            Result.success(body)
          }
        }
      } catch (ex: ClientRequestException) {
        val response = ex.response
        Result.failure<Unit>(BackendException(response.status.value, response.bodyAsText(),
            ex))
      } catch (ex: Exception) {
        Client.logger.error(ex, JobRunsRepositoryClientClosure8(invocationMethod, invocationUri))
        Result.failure<Unit>(ex)
      }
    } catch (ex: EmptyResponseException) {
      Result.success(Unit)
    }
  }
}
