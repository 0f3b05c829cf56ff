package ai.garrovio.backend.repositories.migration

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.Flow

interface MigrationService {
    /**
     * Checks if migration is required.
     *
     * @return `true` if any migration is required, `false` otherwise.
     */
    suspend fun isMigrationRequired(): Boolean

    /**
     * Runs the migration.
     */
    fun runMigration(): Flow<OperationState<String>>
}
