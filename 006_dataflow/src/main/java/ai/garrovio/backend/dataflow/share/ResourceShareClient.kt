/*
 * Fetches user records from the sync server's share API over HTTP. It returns null instead of
 * throwing when the server is inactive, the request throws, or the reply is not 200 OK. Both
 * lookups switch to the delayed-result dispatcher, ask the sentinel first, then issue a GET and
 * deserialize the body.
 */
package ai.garrovio.backend.dataflow.share

import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.domain.UserInfo
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.withContext

class ResourceShareClient(
    private val syncServerHttpClient: HttpClient,
    private val syncServerSentinel: SyncServerSentinel,
) {
    private companion object {
        private val logger = KotlinLogging.logger { }

        private const val API_PATH = "/api/v1/share"
    }

    suspend fun getUserById(id: String): User? {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            // The helper returns true when the server is unavailable, so this guard returns null
            // before any network call is made.
            if (checkSyncServerIsAvailable()) return@withContext null

            // Any exception from the GET, such as a connection failure, is logged at debug level
            // and becomes a null result instead of propagating.
            val response = try {
                syncServerHttpClient.get("$API_PATH/user-by-id/$id")
            } catch (e: Exception) {
                logger.debug { "Error while getting user by id from sync server: ${e.message}" }
                return@withContext null
            }

            // Only 200 counts as success; a 404 or 500, for example, logs the status and yields
            // null. A successful body may itself deserialize to null.
            if (response.status == HttpStatusCode.OK) {
                return@withContext response.body<User?>()
            } else {
                logger.debug { "Sync Server Role request failed: ${response.status}" }
                return@withContext null
            }
        }
    }

    suspend fun getUserByEmail(email: String): UserInfo? {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            if (checkSyncServerIsAvailable()) return@withContext null

            val response = try {
                // The email is path-encoded before it goes into the URL, whereas getUserById
                // inserts its id unchanged.
                syncServerHttpClient.get("$API_PATH/user-by-email/${email.encodeURLPath()}")
            } catch (e: Exception) {
                logger.debug { "Error while getting user by email from sync server: ${e.message}" }
                return@withContext null
            }

            if (response.status == HttpStatusCode.OK) {
                return@withContext response.body<UserInfo?>()
            } else {
                logger.debug { "Sync Server User by Email request failed: ${response.status}" }
                return@withContext null
            }
        }
    }

    // Returns true when the sync server is NOT available.
    private suspend fun checkSyncServerIsAvailable(): Boolean {
        val isActive = syncServerSentinel.isSyncServerActive()

        if (!isActive) {
            logger.debug { "Can't fetch role from sync server, because sync server is unavailable" }
            return true
        }

        return false
    }
}
