package ai.garrovio.gpt.config

import ai.garrovio.tools.config.GarrovioConfig
import kotlinx.serialization.Serializable

/**
 * An AI model the application may use: its [model] name at the chat completion API of [baseUrl],
 * and whether it is the [systemDefault] one.
 */
@Serializable
data class AIModelConfig(
    val model: String,
    val baseUrl: String = DEFAULT_BASE_URL,
    val systemDefault: Boolean = false,
) {
    companion object {
        /** A chat completion API on this machine. */
        const val DEFAULT_BASE_URL = "http://localhost:11434/v1"

        /** The model used when the remote configuration names none: the configured one ([GarrovioConfig.gpt]). */
        val default: AIModelConfig get() = AIModelConfig(model = GarrovioConfig.gpt.model, systemDefault = true)
    }
}

/** The AI models the remote configuration offers. */
data class AIModelConfigs(val configs: List<AIModelConfig>) {
    /** The model marked as the system default, else the first, else [AIModelConfig.default]. */
    val systemDefault: AIModelConfig
        get() = configs.firstOrNull { it.systemDefault } ?: configs.firstOrNull() ?: AIModelConfig.default

    companion object {
        fun from(configs: List<AIModelConfig>): AIModelConfigs = AIModelConfigs(configs)
    }
}
