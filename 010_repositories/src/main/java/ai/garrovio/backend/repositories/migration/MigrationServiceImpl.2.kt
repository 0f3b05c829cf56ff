package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.api.Info

// This file shows part of the class MigrationServiceImpl: the private suspend function that
// migrates items in chunks, reports progress and collects the id mappings. The other members
// of the class are declared elsewhere. Members used here but declared elsewhere:
//   private fun log(message: String)
//   private fun log(kClass: KClass<out Any>, localId: Any?, result: Any?)
//   private fun logError(kClass: KClass<out Any>, localId: Any?, e: Throwable)
//   private fun logError(kClass: KClass<out Any>, e: Throwable)
class MigrationServiceImpl(
) : MigrationService{

    private suspend fun <ID : Any, ITEM : Info<ID>> migrate(
        start: Int,
        end: Int,
        sourceRepository: IdRepository<ID, ITEM>,
        chunkSize: Int,
        updateProgress: suspend (value: Int) -> Unit,
        action: suspend (items: List<ITEM>) -> Map<ID, ID>
    ): Map<ID, ID> {
        // initialize progress for this step
        updateProgress(start)

        val items = sourceRepository.getAll()
        if (items.isEmpty()) return emptyMap()

        val kClass = items.first()::class
        val list = items.chunked(chunkSize)
        val samples = list.size
        return list.mapIndexedNotNull { index, items ->
            updateProgress(start + (end - start) * index / samples)
            try {
                val items = action(items)
                items.map { (oldId, newId) ->
                    log(kClass, oldId, newId)
                    oldId to newId
                }
            } catch (e: Exception) {
                logError(kClass, e)
                null
            }
        }.flatten().toMap()
    }

}
