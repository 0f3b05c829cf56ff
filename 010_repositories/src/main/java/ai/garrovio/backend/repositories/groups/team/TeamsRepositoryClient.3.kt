package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

class TeamsRepositoryClient() : IdRepositoryClient(), TeamsRepository {

	/**
	 * Loads the team with the given id. An empty response yields null; request
	 * failures are rethrown, client errors as [BackendException].
	 */
	override suspend fun getOrNull(id: String): UiTeamInfo? {
		val url = "getOrNull/${id.toStr()}"
		return try {
			val method = "GET"
			val fullUrl = "$apiUri/$url"
			val result: Result<UiTeamInfo> = try {
				val logThreshold = 500.milliseconds
				// Only slow calls are logged; the debug line for normal calls is skipped.
				val warnOnly = true
				val t1 = TimeSource.Monotonic.markNow()
				val response = withContext(
					APP_DISPATCHERS_DELAYED_RESULT_TASK,
					TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(this, this, url, null)
				)
				val dt = t1.elapsedNow()
				if (dt > logThreshold) {
					logger.warn(TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(dt, method, fullUrl))
				} else if (!warnOnly) {
					logger.debug(TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure3(dt, method, fullUrl))
				}
				if (response.contentLength() == 0L) {
					Result.failure(EmptyResponseException("No response from $fullUrl"))
				} else {
					val team = response.body<UiTeamInfo?>()
					if (team == null) {
						Result.failure(EmptyResponseException("No response from $fullUrl"))
					} else {
						Result.success(team)
					}
				}
			} catch (e: ClientRequestException) {
				val code = e.response.status.value
				val responseText = e.response.bodyAsText()
				Result.failure(BackendException(code, responseText, e))
			} catch (e: Exception) {
				logger.error(e, TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(method, fullUrl))
				Result.failure(e)
			}
			result.getOrThrow()
		} catch (e: EmptyResponseException) {
			null
		}
	}
}
