/*
 * Wraps the team endpoints of a backend HTTP API as a TeamsRepository. Each request path is built
 * relative to apiUri, and JSON answers are decoded into team types. Most methods hand off to call
 * helpers such as callGetList and callPostOrThrow. getOrNull, removeInviteUsersByEmail and
 * createTeam spell the same steps out inline: run the request on
 * APP_DISPATCHERS_DELAYED_RESULT_TASK, time it, warn above 500 ms, turn a zero Content-Length or
 * null body into EmptyResponseException, map ClientRequestException to BackendException, log other
 * exceptions and wrap the outcome in a Result. A small cache keeps the user's team name between
 * calls.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.encodeURLParameter
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

class TeamsRepositoryClient(client: HttpClient) : IdRepositoryClient<String, UiTeamInfo>(client, typeOf<UiTeamInfo>()),
                                                  TeamsRepository {
  /**
   * Only the key true is ever used, so this holds at most one name, filled by getUserTeamName and
   * dropped two minutes after being written, after which the next call requests it again.
   */
  private val teamNameCache: Cache<Boolean, String> =
    Cache.Builder<Boolean, String>()
      .maximumCacheSize(2)
      .expireAfterWrite(2.toDuration(DurationUnit.MINUTES))
      .build()

    /**
     * Identity conversion: team ids are already strings, so they go into paths such as
     * getOrNull/<id> exactly as given.
     */
    override fun String.toStr(): String = this

    /**
     * Sends a GET request to `getAll` and returns the team list.
     * An empty server response yields an empty list.
     */
    override suspend fun getAll(): List<UiTeamInfo> {
        return try {
            callGetList<UiTeamInfo>("getAll")
        } catch (e: EmptyResponseException) {
            emptyList()
        }
    }

	/**
	 * Loads the team with the given id. An empty response yields null; request
	 * failures are rethrown, client errors as [BackendException].
	 */
	override suspend fun getOrNull(id: String): UiTeamInfo? {
		val url = "getOrNull/${id.toStr()}"
		return try {
			val method = "GET"
			val fullUrl = "$apiUri/$url"
			// Every branch ends in a Result so that the single getOrThrow below decides between
			// returning the team, throwing, or returning null through the outer catch.
			val result: Result<UiTeamInfo> = try {
				val logThreshold = 500.milliseconds
				// Only slow calls are logged; the debug line for normal calls is skipped.
				val warnOnly = true
				val t1 = TimeSource.Monotonic.markNow()
				val response = withContext(
					APP_DISPATCHERS_DELAYED_RESULT_TASK,
					TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(this, this, url, null)
				)
				// Only the request block is timed; e.g. 620 ms exceeds the 500 ms threshold and is
				// warned about, while 120 ms produces no log line.
				val dt = t1.elapsedNow()
				if (dt > logThreshold) {
					logger.warn(TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(dt, method, fullUrl))
				} else if (!warnOnly) {
					logger.debug(TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure3(dt, method, fullUrl))
				}
				// contentLength() reads the Content-Length header; when the header is absent it is
				// null rather than 0, so the body is still decoded.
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
				// The failed response's status and text feed BackendException, e.g. a 404 with
				// body "not found" becomes BackendException(404, "not found", e); this catch
				// precedes the generic one, so these errors are not logged as errors.
				val code = e.response.status.value
				val responseText = e.response.bodyAsText()
				Result.failure(BackendException(code, responseText, e))
			} catch (e: Exception) {
				// Any other exception inside the try, including a failure while decoding the body,
				// is logged with method and URL and then returned as a failure.
				logger.error(e, TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(method, fullUrl))
				Result.failure(e)
			}
			result.getOrThrow()
		} catch (e: EmptyResponseException) {
			// Only EmptyResponseException lands here: a zero Content-Length gives a failure,
			// getOrThrow throws it, and the caller gets null, while BackendException and other
			// failures propagate.
			null
		}
	}

    // GET request on this client; failures surface as BackendException or EmptyResponseException.
    override suspend fun isTeamNameAvailable(teamName: String): Boolean {
        return callGetOrThrow<Boolean>("isTeamNameAvailable/${teamName.encodeURLParameter()}")
    }

    override suspend fun findTeamByName(teamNameStart: String): List<UiTeamInfo> {
        val uriPath = "findTeamByName/${teamNameStart.encodeURLParameter()}"
        // The prefix is URL-encoded so that e.g. "Red Team" becomes Red%20Team and stays a single
        // path segment.
        return callGetList<UiTeamInfo>(uriPath)
    }

    override suspend fun addUserIntoTeam(userId: String, teamId: String) {
        // No body is sent and the Unit reply is discarded; the path carries the user id first,
        // then the team id.
        callPostOrThrow<Unit, Unit>("addUserIntoTeam/$userId/$teamId", body = null)
    }

    override suspend fun removeUserFromTeam(userId: String, teamId: String) {
        // Uses the same userId/teamId path layout as addUserIntoTeam.
        return callDeleteOrThrow("removeUserFromTeam/$userId/$teamId")
    }

    // Posts the new name and decodes the answer; an empty response or a failed request is thrown.
    override suspend fun renameTeam(
        teamId: String,
        name: String,
    ): UiTeamInfo =
        callPostOrThrow<Unit, UiTeamInfo>("renameTeam/$teamId/${name.encodeURLParameter()}", null)

    // Posts the invitation to "<apiUri>/invite"; an empty reply or a failed request is thrown.
    override suspend fun inviteUsersByEmail(
        teamInvite: TeamInvite,
    ): TeamInviteResponse = callPostOrThrow<TeamInvite, TeamInviteResponse>("invite", teamInvite)

    override suspend fun removeInviteUsersByEmail(teamInvite: TeamInvite) {
        val path = "invite"
        val method = "DELETE"
        // Shadows the property with the full URL, used only in log and exception messages; the
        // request block itself gets the relative path and the TeamInvite body.
        val apiUri = this.apiUri + "/" + path
        val result: Result<Unit> = try {
            // measureTimedValue returns the response paired with the elapsed time, destructured
            // here.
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
            if (response.contentLength() == 0L) {
                Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
            } else when (val respond = response.body<Unit?>()) {
                null -> Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                else -> Result.success(respond)
            }
        } catch (e: ClientRequestException) {
            Result.failure<Unit>(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, TeamsRepositoryClientClosure4(method, apiUri))
            Result.failure<Unit>(e)
        }
        // Failures other than EmptyResponseException are rethrown, so a reply with Content-Length
        // 0 or a null body ends the call normally, while a client error response surfaces as
        // BackendException.
        result.onFailure { if (it !is EmptyResponseException) throw it }
    }

  // Posts the request to the "createTeam" path, logs the call duration and throws on failure.
  override suspend fun createTeam(createTeamRequest: CreateTeamRequest):UiTeamInfo
  {
    val method="POST"
    val path="createTeam"
    val url="$apiUri/$path"

    val result:Result<UiTeamInfo> = try
    {
      // Logs through Client.logger; with warnOnly true, only requests slower than 500 ms produce a
      // log line.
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
        // The decoded UiTeamInfo is the created team; a null decode is treated the same as an
        // empty reply.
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
    // Unlike getOrNull, EmptyResponseException is not caught here, so this either returns the
    // created team or throws.
    return result.getOrThrow()
  }

	// Fetches the current user's team; yields null when the response is empty or cannot be deserialized.
	override suspend fun getUserTeam(): UiTeamInfo? = callNullableGetOrThrow<UiTeamInfo>("my")

    // A failed request is cached as an empty name, which is reported as no team name.
    override suspend fun getUserTeamName(): String? = teamNameCache.get(true) {
        // The cache stores non-null Strings, so a null from getOrNull becomes "" before storage; a
        // blank name from the server is likewise reported as null by takeIf, and either result
        // stays cached for two minutes, so repeated calls in that window send no request.
        callGet<Unit?, String>("myTeamName", null).getOrNull() ?: ""
    }.takeIf { it.isNotBlank() }
}
