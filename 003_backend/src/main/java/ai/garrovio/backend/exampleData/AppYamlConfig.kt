/*
 * Groups the cache, sampling, CSV, GitHub and GPT settings, plus a version tag and a recipe
 * switch, into one immutable value.
 */
package ai.garrovio.backend.exampleData

import ai.garrovio.tools.config.CSVConfig
import ai.garrovio.tools.config.CacheConfig
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.tools.config.GithubConfig
import ai.garrovio.tools.config.SamplingConfig
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take the defaults below, so an empty source gives version
 * "v1", default sub-configs and recipeAllowed false.
 */
@Serializable
data class AppYamlConfig(
    val version: String = "v1",
    val cache: CacheConfig = CacheConfig(),
    val sampling: SamplingConfig = SamplingConfig(),
    val csv: CSVConfig = CSVConfig(),
    val github: GithubConfig = GithubConfig(),
    val gpt: GPTConfig = GPTConfig(),
    val recipeAllowed: Boolean = false,
) {
    /**
     * The empty companion gives AppYamlConfig.Companion as a receiver for extension functions.
     */
    companion object
}
