package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class TeamsRepositoryClient
  (apiUri:String):IdRepositoryClient(apiUri),TeamsRepository
{
  // Posts the request to the "createTeam" path, logs the call duration and throws on failure.
  override suspend fun createTeam(createTeamRequest: CreateTeamRequest):UiTeamInfo
  {
    val method="POST"
    val path="createTeam"
    val url="$apiUri/$path"

    val result:Result<UiTeamInfo> = try
    {
      val logger=Client.logger
      val warnThreshold=500.milliseconds
      val warnOnly=true
      val (responseCreate,duration)=
        measureTimedValue{withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK,TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure(this,this,path,createTeamRequest))}

      if(duration>warnThreshold)logger.warn(TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure2(duration,method,url))
      else if(!warnOnly)logger.debug(TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure3(duration,method,url))

      val contentLength=responseCreate.contentLength()
      if(contentLength==0L)
      {
        Result.failure(EmptyResponseException("No response from $url"))
      }
      else
      {
        val dbId=responseCreate.body<UiTeamInfo?>()
        if(dbId==null)
        {
          Result.failure(EmptyResponseException("No response from $url"))
        }
        else Result.success(dbId)
      }
    }
    catch(e:ClientRequestException)
    {
      val statusCode=e.response.status.value
      val responseText=e.response.bodyAsText()
      Result.failure(BackendException(statusCode,responseText,e))
    }
    catch(e:Exception)
    {
      Client.logger.error(e,TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure4(method,url))
      Result.failure(e)
    }
    return result.getOrThrow()
  }

}
