/*
 * Builds the backend's on-disk layout from a base data directory read from the application config.
 * It makes sure the base and a fixed set of subdirectories exist, then returns their paths as
 * ApplicationPaths. Each subdirectory goes through createAppDirectory, which resolves the name
 * under the base and creates it only when missing, so calling this again leaves existing
 * directories and their contents in place.
 */
@file:JvmName("ApplicationPathsKt")

package ai.garrovio.backend.utils

import ai.garrovio.backend.common.config.stringConfig
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists

import io.ktor.server.application.Application

import kotlinx.io.files.Path

/**
 * Create required paths for dataSources, exports, and config etc.
 */
fun Application.createDirs(): ApplicationPaths {
    val localDataPath = environment.stringConfig("ktor.deployment.userData", "localData")
    val localDataDir = Path(localDataPath)
    if (!localDataDir.exists()) localDataDir.createDirectories()
    // The db/dataSources and logs directories are created but not returned. The db directory is
    // requested again below; that call finds it already present and just returns its path.
    localDataDir.createAppDirectory("db")
    localDataDir.createAppDirectory("db/dataSources")
    localDataDir.createAppDirectory("logs")

    return ApplicationPaths(
        localDataPath = localDataDir,
        dpDataPath = localDataDir.createAppDirectory("db"),
        exportPath = localDataDir.createAppDirectory("export"),
        outputPath = localDataDir.createAppDirectory("output"),
        configPath = localDataDir.createAppDirectory("config"),
        udfsPath = localDataDir.createAppDirectory("udfs"),
        exampleDataPath = localDataDir.createAppDirectory("exampleData"),
        promptsPath = localDataDir.createAppDirectory("prompts"),
        onboardingPath = localDataDir.createAppDirectory("onboarding"),
        enrichmentProvidersPath = localDataDir.createAppDirectory("enrichmentProviders")
    )
}

/**
 * Returns the resolved child path whether or not it had to be created, which lets callers store
 * the result directly.
 */
private fun Path.createAppDirectory(name: String) = Path(this, name).apply {
    if (!exists()) createDirectories()
}
