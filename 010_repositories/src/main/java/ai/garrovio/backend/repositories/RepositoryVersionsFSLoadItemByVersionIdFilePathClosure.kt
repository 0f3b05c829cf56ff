/*
 * Stateless singleton predicate returning whatever isRegular reports for the given path.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.backend.common.tools.files.isRegular

import kotlinx.io.files.Path

internal object RepositoryVersionsFSLoadItemByVersionIdFilePathClosure : (Path) -> Boolean {
    override fun invoke(path: Path) = path.isRegular()
}
