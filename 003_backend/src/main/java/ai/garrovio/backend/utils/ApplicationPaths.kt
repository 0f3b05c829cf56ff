/*
 * Holds the directories the backend reads and writes, one Path for each role, and can build an
 * instance where every role shares a single directory.
 */
package ai.garrovio.backend.utils

import kotlinx.io.files.Path

data class ApplicationPaths(
    val localDataPath: Path,
    val dpDataPath: Path,
    val exportPath: Path,
    val outputPath: Path,
    val configPath: Path,
    val udfsPath: Path,
    val exampleDataPath: Path,
    val promptsPath: Path,
    val onboardingPath: Path,
    val enrichmentProvidersPath: Path
) {
    companion object {
        /**
         * Points all ten roles at the same directory, so files of different kinds end up side by
         * side; for example, Path("data") makes every field equal to it.
         */
        fun buildByOnePath(path: Path): ApplicationPaths {
            return ApplicationPaths(
                localDataPath = path,
                dpDataPath = path,
                exportPath = path,
                outputPath = path,
                configPath = path,
                udfsPath = path,
                exampleDataPath = path,
                promptsPath = path,
                onboardingPath = path,
                enrichmentProvidersPath = path
            )
        }
    }
}
