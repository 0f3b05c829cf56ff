/*
 * Minimal suspending repository contract: fetch every item or delete them all.
 */
package ai.garrovio.backend.repositories

interface Repository<ITEM> {
    suspend fun deleteAll()
    suspend fun getAll(): List<ITEM>
}
