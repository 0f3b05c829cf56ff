/*
 * Holds a dbt project configuration as a kotlinx.serialization data class, whose hyphenated serial
 * names and defaults let callers usually supply only name and profile.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DbtProjectFile(
    val name: String,
    @SerialName("config-version") val configVersion: Int = 2,
    val version: String = "0.1",
    val profile: String,
    @SerialName("model-paths") val modelPaths: List<String> = listOf("models"),
    @SerialName("seed-paths") val seedPaths: List<String> = listOf("seeds"),
    @SerialName("test-paths") val testpaths: List<String> = listOf("tests"),
    @SerialName("analysis-paths") val analysisPaths: List<String> = listOf("analysis"),
    @SerialName("macro-paths") val macroPaths: List<String> = listOf("macros"),
    @SerialName("target-path") val targetPath: String = "target",
    @SerialName("clean-targets") val cleanTargets: Set<String> = setOf("target", "dbt_modules", "logs"),
    @SerialName("require-dbt-version") val requireDbtVersion: Set<String> = setOf(">=1.0.0", "<2.0.0"),
    val models: Map<String, DbtProjectModel> = emptyMap(),
    @Transient val schemas: MutableList<DbtSchema> = mutableListOf()
)
