package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.team.TeamInvite
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class TeamsRepositoryClient :
    IdRepositoryClient(URL_TEAMS),
    TeamsRepository {
    override suspend fun removeInviteUsersByEmail(teamInvite: TeamInvite) {
        val path = "invite"
        val method = "DELETE"
        val apiUri = this.apiUri + "/" + path
        try {
            val (response, duration) =
                measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        TeamsRepositoryClientClosure(this, this, path, teamInvite),
                    )
                }
            val logger = logger
            // Only slow requests are logged; the duration of fast ones is not reported.
            val slowRequestsOnly = true
            if (duration > 500.milliseconds) {
                logger.warn(TeamsRepositoryClientClosure2(duration, method, apiUri))
            } else if (!slowRequestsOnly) {
                logger.debug(TeamsRepositoryClientClosure3(duration, method, apiUri))
            }
            response.contentLength()?.let {
                if (it == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                    return
                }
            }
            when (val respond = response.body<Unit?>()) {
                null -> Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                else -> Result.success(respond)
            }
        } catch (e: ClientRequestException) {
            Result.failure<Unit>(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, TeamsRepositoryClientClosure4(method, apiUri))
            Result.failure<Unit>(e)
        }
    }
}
