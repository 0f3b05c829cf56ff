/*
 * Declares two Kodein modules: one binds GPTManager and GPTChatManager as singletons whose
 * constructor arguments are resolved by type, the other builds AIModelConfigs from remote config.
 * Resolving AIModelConfigs also rewrites the global GarrovioConfig model, and that happens only
 * when something first asks for it.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.cloud.services.config.RemoteConfigSource
import ai.garrovio.gpt.GPTChatManager
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.GPTManagerImpl
import ai.garrovio.gpt.config.AIModelConfig
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.sentinel.config.GptConfigKey
import ai.garrovio.tools.config.GarrovioConfig
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val appAIModule = DI.Module("AppAiModule") {
    bind<GPTManager>() with singleton {
        GPTManagerImpl(
            instance(),
            instance(),
            instance(),
        )
    }
    bind<GPTChatManager>() with singleton {
        GPTChatManager(
            instance(),
            instance(),
        )
    }
}

val appAIModuleConfig = DI.Module("AppAIModuleConfig") {
    bind<AIModelConfigs>() with singleton {
        val remoteConfig: RemoteConfigSource = instance()
        // A missing remote list becomes an empty list rather than null before it is handed to
        // AIModelConfigs.from.
        val configs = remoteConfig
            .getConfigList(
                GptConfigKey.AI_MODELS_CONFIG.request,
                AIModelConfig.serializer()
            ) ?: emptyList()

        val configList = AIModelConfigs.from(configs)

        // Make the remote system default model the active GPT model
        val defaultConfig = configList.systemDefault
        val newConfig = GarrovioConfig.toConfigClass().copy(
            gpt = GarrovioConfig.gpt.copy(model = defaultConfig.model)
        )
        // Runs once per container because the binding is a singleton.
        GarrovioConfig.setConfig(newConfig)
        configList
    }
}
