/*
 * Stores user table metadata as JSON files under the userTables folder, one file per integer id,
 * through the RepositoryFS base class. New ids come from a counter shared across instances, which
 * nextId initialises lazily and updateLastId only ever raises. Garbage collection runs in phases:
 * markGarbage looks up the table records whose ids the job-run and design-run collectors report,
 * getGarbageIds exposes them, and sweepGarbage queues database DROPs while deleting the records.
 * Dropping groups tables by connector, falling back to the internal embedded database.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.common.tools.TaskQueue
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesGarbageCollector
import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesGarbageCollector
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

// Last issued user table id, shared by all repository instances
private var userTablesLastId = AtomicInteger(0)

class UserTablesRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
    private val connectorProvider: ConnectorProvider,
    private val jobRunTableGarbageCollector: JobRunTablesGarbageCollector,
    private val designRunTableGarbageCollector: DesignRunTablesGarbageCollector,
) : RepositoryFS<UserTableId, UserTableInfo>(
    lifetime = lifetime,
    repositoryPath = Path(dbDataPath, folderName),
    serializer = serializer,
    kSerializer = UserTableInfo.serializer(),
), UserTablesRepository, UserTablesGarbageCollector {

    companion object {
        const val folderName = "userTables"

        private val logger = KotlinLogging.logger {  }
    }

    private val tasks: TaskQueue = TaskQueue(lifetime, "TaskQueue(UserTablesRepositoryFS)")

    // The file name is the integer id, so id 42 is stored as 42.json inside repositoryPath.
    override fun UserTableInfo.toPath(): Path =
        Path(repositoryPath, "${this.id.toInteger()}.json")

    override fun UserTableId.toInteger(): Int = this.id

    override fun garbageCollectionOrder(): Int = 5

    override fun nextId(): Int {
        // Runs before incrementing so the shared counter is initialised first; if the last id is
        // 7, the next id is 8.
        ensureLoadedLastId()
        return userTablesLastId.incrementAndGet()
    }

    override fun updateLastId(id: Int) {
        // Only ever raises the counter: with 7 stored, updateLastId(3) leaves 7 and
        // updateLastId(9) sets 9. updateAndGet retries under contention, so concurrent calls keep
        // the maximum.
        userTablesLastId.updateAndGet { current -> max(current, id) }

    }

    override suspend fun createUserTable(userTableInfo: UserTableInfo): UserTableInfo =
        createAndSave { id -> userTableInfo.withId(id) }

    override suspend fun createItems(items: List<UserTableInfo>): Map<UserTableId, UserTableId> =
        items.associate {
            it.id to createAndSave { id -> it.withId(id) }.id
        }

    override suspend fun getArtefactUserTable(ownerId: String, kind: UserTableKind): UserTableInfo? =
        getAll().find { it.ownerId == ownerId && it.kind == kind }

    // Holds records marked by markGarbage until sweepGarbage takes them. As a HashSet, it merges
    // entries that are equal.
    private val garbage = HashSet<UserTableInfo>()

    override suspend fun markGarbage() {
        // Combines the ids from both collectors. getOrNull drops any id that has no stored record.
        val garbageIds = jobRunTableGarbageCollector.getGarbageIds() + designRunTableGarbageCollector.getGarbageIds()
        if (garbageIds.isEmpty()) return
        garbage.addAll(garbageIds.mapNotNull { id -> getOrNull(id) })
    }

    override suspend fun getGarbageIds(): Set<UserTableId> {
        // Returns a new set of ids, so callers cannot change the pending records.
        return garbage.mapTo(HashSet(garbage.size)) { it.id }
    }

    override suspend fun sweepGarbage() {
        if (garbage.isEmpty()) return
        // Takes a snapshot and then clears the set, so tables marked during this sweep wait for
        // the next sweep.
        val localCopy = garbage.toList()
        garbage.clear()

        if (localCopy.isNotEmpty()) {
            // The DROPs run later on the task queue and their errors are only logged. The JSON
            // records are deleted below without waiting for the drop.
            tasks.enqueue("Sweep garbage in SQL") {
                try {
                    logger.info{"Start SQL UserTables sweep garbage"}
                    cleanGarbage(localCopy)
                    logger.info {"Finish SQL UserTables sweep garbage"}
                } catch(e: Exception){
                    logger.error { "Error while Sweep garbage in User Tables SQL: ${e.message}"}
                }

            }
        }

        localCopy.forEach { delete(it.id) }
    }

    /**
     * Делает DROP таблиц в БД, сгруппировав их по коннектору.
     * Если внутренняя БД закрыта, её таблицы пропускаются.
     * @param userTableInfo таблицы, помеченные мусором
     */
    private suspend fun cleanGarbage(userTableInfo: List<UserTableInfo>) {
        // Tables with no connector id go to the internal embedded database. Each connector gets
        // one dropTables call, so three tables over two connectors give two calls.
        userTableInfo
            .groupBy { it.connectorId ?: ConnectorId.internalEmbeddedDb }
            .forEach { (connectorId, userTables) ->
                val connector = connectorProvider.getConnectorById(connectorId)
                if(connectorId == ConnectorId.internalEmbeddedDb && connector.db.isClosed) {
                    logger.warn { "Internal Execution Database is closed for connector $connectorId" }
                    return@forEach
                }
                connector.dropTables(userTables.map { it.dbUnitPath })
            }
    }

    // Returns this instance whatever the value of isEmbeddedDB.
    override suspend fun getRightUserRepository(isEmbeddedDB: Boolean): UserTablesRepository =
        this
}
