package ai.garrovio.backend.common.tools.files

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import io.github.oshai.kotlinlogging.KotlinLogging

/** Reads the app's bundled YAML files (enrichment providers, onboarding); keys it doesn't know are skipped. */
val yaml = Yaml(configuration = YamlConfiguration(strictMode = false))

/** The logger of the YAML file reading. */
val ymlLogger = KotlinLogging.logger("ai.garrovio.backend.yml")
