package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.jobrun.TableManager

import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the repository tables through the lazily resolved [TableManager].
 */
internal class WorkspaceBackendInstantiateRepositoriesClosure2(
    private val tableManager: Lazy<TableManager>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tableManager.value.createTablesOrUpdate()
    }
}
