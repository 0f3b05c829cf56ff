/*
 * Declares suspending calls to read the database's current version and migrate to a given version.
 */
package ai.garrovio.backend.repositories.dbversion

interface DBVersionsRepository {

    suspend fun getCurrentVersion() : DBVersionInfo

    suspend fun migrate(version: DBVersionInfo)

}
