/*
 * Brings the on-disk database under dbDataPath up to the version this code expects and reports
 * what it did. init first checks for a versions entry, then compares the stored version record
 * with the target id and hash. It returns Ok on a match, Upgrade after re-recording or stepping
 * through versions, and Created for a fresh store.
 */
package ai.garrovio.backend.repositories.migration.converter

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.repositories.dbversion.DBVersionInfo
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryFS
import ai.garrovio.backend.repositories.jobrun.InitResult
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path
import org.kodein.di.DI
import org.kodein.di.instance

private val logger = KotlinLogging.logger {}

private const val LAST_DB_VERSION = 39

class LocalRepositoryMigrationTool(val dbDataPath: Path, val di: DI) {

    // Converters keyed by the database version they migrate to
    private val dbConverters: Map<Int, () -> Unit> = emptyMap()

    /**
     * The highest converter key becomes the target, so converters for 40 and 41 give 41. With none
     * registered, the target is LAST_DB_VERSION (39).
     */
    private val currentDbVersion: Int = dbConverters.keys.maxOrNull() ?: LAST_DB_VERSION

    suspend fun init() : InitResult {
        val currentDbVersionInfo = DBVersionInfo(currentDbVersion, "TO74VBgQ25aNmMIFP6iNDoc9Pk2C5qbBLEM93S9uG80=")
        val versionsRepository: DBVersionsRepositoryFS by di.instance()
        // A missing versions entry is treated as a fresh database: only the target record is
        // written.
        return if (Path(dbDataPath, "versions").exists()) {
            val dbVersionInfo = versionsRepository.getCurrentVersion()
            if (dbVersionInfo == currentDbVersionInfo) {
                InitResult.Ok
            } else {
                // The ids match but the hashes differ, so the record is rewritten without running
                // any converter.
                if (dbVersionInfo.id == currentDbVersionInfo.id) {
                    versionsRepository.migrate(currentDbVersionInfo)

                    InitResult.Upgrade
                } else {
                    // Step through every version up to and including the current one
                    var calculatingVersion = dbVersionInfo.id + 1
                    // If the stored id is 37 and the target is 39, this migrates to 38 and then to
                    // 39. A stored id above the target skips the loop but still reports Upgrade.
                    if (calculatingVersion <= currentDbVersionInfo.id) {
                        do {
                            logger.warn { "Migrating from ${calculatingVersion - 1} to $calculatingVersion..." }
                            val dbConverter = dbConverters[calculatingVersion]
                            // A version without a converter is only recorded.
                            dbConverter?.invoke()
                            versionsRepository.migrate(DBVersionInfo(calculatingVersion, currentDbVersionInfo.versionHash))
                            logger.info { "Migrated from ${calculatingVersion - 1} to $calculatingVersion." }
                            calculatingVersion++
                        } while (calculatingVersion <= currentDbVersionInfo.id)
                    }
                    InitResult.Upgrade
                }
            }
        } else {
            versionsRepository.migrate(currentDbVersionInfo)
            InitResult.Created
        }
    }
}
