package ai.garrovio.backend.exampleData

import ai.garrovio.backend.common.config.mergeConfig
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.existsAndContainsData
import ai.garrovio.backend.common.tools.files.copyFlatResource
import ai.garrovio.backend.common.tools.files.getResource
import ai.garrovio.backend.common.tools.files.readFirstLine
import ai.garrovio.backend.common.tools.files.resourceFileVersionChanged
import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.backend.utils.ApplicationPaths
import ai.garrovio.backend.utils.createDirs
import ai.garrovio.tools.config.Config
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.tools.config.GarrovioConfig
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.charleskorn.kaml.decodeFromStream
import com.charleskorn.kaml.encodeToStream
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.Application
import io.ktor.server.config.ApplicationConfig
import kotlinx.io.buffered
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlin.io.NoSuchFileException
import kotlin.io.use

private val logger = KotlinLogging.logger {}

private const val appYaml = "app.yaml"
private const val javaYaml = "java.yaml"

private val configYaml = Yaml(configuration = YamlConfiguration(strictMode = false))

/**
 * Populate the data path with necessary config files, if it is empty
 * As well as check the data and copy the files with the new version as needed
 *
 * @param destinationDataDir The directory the config files are copied to
 */
fun populateConfig(destinationDataDir: Path) {
    // The resource path where the data files are stored
    val configPath = Path("data", "config")
    if (existsAndContainsData(destinationDataDir)) {
        updateConfigIfNeeded(destinationDataDir, configPath)
    } else {
        // Copy over the files
        destinationDataDir.createDirectories()
        copyFlatResource(
            source = configPath,
            resourceNames = listOf(appYaml, javaYaml),
            dest = destinationDataDir,
        )
    }
}

/**
 * Update the config files if the bundled version changed
 */
private fun updateConfigIfNeeded(destinationDataDir: Path, configPath: Path) {
    // Check the current app.yaml version against the bundled one
    val appYamlPath = Path(destinationDataDir, appYaml)
    if (!appYamlPath.exists()) {
        // If the app.yaml file does not exist, copy it over
        copyFlatResource(
            source = configPath,
            resourceNames = listOf(appYaml, javaYaml),
            dest = destinationDataDir,
        )
        return
    }

    // Get the version of the app code and compare with the current app version
    val versionChanged = resourceFileVersionChanged(appYamlPath, Path(configPath, appYaml))
    if (versionChanged) {
        val resourceAppYamlPath = Path(configPath, appYaml).toString()
        val resourceFileVersionString = getResource(resourceAppYamlPath).use { inputStream ->
            readFirstLine(inputStream)
        }
        logger.info { "Config file $appYaml has different versions, update it to $resourceFileVersionString" }
        // Read the current app.yaml file
        val updatedAppYaml = SystemFileSystem.source(appYamlPath).buffered().use { source ->
            configYaml.decodeFromStream<AppYamlConfig>(source.asInputStream())
        }
        // Extract the new version, eg. # version: v0.1.0
        val version = resourceFileVersionString
            ?.substringAfter(":")
            ?.trim()
            ?.removeSurrounding("\"")
            ?: "v1"
        // Update the version in the file, keeping the other settings
        SystemFileSystem.sink(appYamlPath, false).buffered().use { sink ->
            configYaml.encodeToStream(updatedAppYaml.copy(version = version), sink.asOutputStream())
        }
        // Copy over the java.yaml file
        copyFlatResource(
            source = configPath,
            resourceNames = listOf(javaYaml),
            dest = destinationDataDir,
        )
    }
}

/**
 * Read the application configuration
 * This can be only done after the data path has been created and use the data from the ktor config
 */
fun setupConfig(configPath: Path, systemConfig: ApplicationConfig, developmentMode: Boolean) {
    setupConfig(configPath) { configFile ->
        val gptConfig = configFile.gpt.mergeConfig(GPTConfig.serializer(), "gpt", systemConfig)
        configFile.copy(
            variant = GarrovioEnvironment.appVariant(),
            developmentMode = developmentMode,
            gpt = gptConfig,
        )
    }
}

fun setupConfig(configPath: Path, extraConfigurator: (Config) -> Config = { it }) {
    val config = try {
        SystemFileSystem.source(configPath).buffered()
            .use { source -> configYaml.decodeFromStream<Config>(source.asInputStream()) }
    } catch (e: NoSuchFileException) {
        logger.warn { "Config file not found, using default config" }
        GarrovioConfig.setConfig(extraConfigurator(GarrovioConfig.toConfigClass()))
        return
    }
    val newConfig = extraConfigurator(config)
    logger.debug { newConfig }
    GarrovioConfig.setConfig(newConfig)
}

fun Application.instantiateAppDirectoriesAndConfig(): ApplicationPaths {
    // Create the directories
    val applicationPaths = createDirs()
    val destinationDataDir = applicationPaths.configPath
    populateConfig(destinationDataDir)
    setupConfig(Path(destinationDataDir, appYaml), environment.config, this.developmentMode)
    return applicationPaths
}
