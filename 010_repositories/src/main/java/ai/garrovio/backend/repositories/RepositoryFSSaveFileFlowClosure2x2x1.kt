package ai.garrovio.backend.repositories

import ai.garrovio.types.api.Info
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class RepositoryFSSaveFileFlowClosure2x2x1<ID: Any, ITEM: Info<ID>>(private val fs: RepositoryFS<ID, ITEM>): suspend (ITEM) -> Unit {
    override suspend fun invoke(item: ITEM) {
        // the write is not interrupted by cancellation of the caller
        withContext(NonCancellable) {
            fs.saveToFile(item)
        }
    }
}
