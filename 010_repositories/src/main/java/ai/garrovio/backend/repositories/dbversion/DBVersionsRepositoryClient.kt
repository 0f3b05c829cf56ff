/*
 * Implements DBVersionsRepository over HTTP through the shared Client base, which is given
 * DBVersionInfo as its item type.
 */
package ai.garrovio.backend.repositories.dbversion

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

class DBVersionsRepositoryClient(
  client: HttpClient
) : DBVersionsRepository, Client(
  client = client,
  itemType = typeOf<DBVersionInfo>()
) {

  override suspend fun getCurrentVersion(): DBVersionInfo = callGetOrThrow(path = "getCurrentVersion")

  /**
   * Every call throws, so migrations cannot be run through this client.
   */
  override suspend fun migrate(version: DBVersionInfo): Unit = throw UnsupportedOperationException()

}
