package ai.garrovio.sentinel.config

/** A value of the remote configuration, by its [key]. */
interface ConfigKey {
    val key: String

    /** The request that asks for this value, with no default. */
    val request: ConfigRequest get() = ConfigRequest(key)
}

/** The remote configuration of the AI models. */
enum class GptConfigKey(override val key: String) : ConfigKey {
    AI_MODELS_CONFIG("ai-models-config"),
}

/** Where the paygate billing server is, when the application's settings leave it blank. */
enum class PaygateServerKey(override val key: String) : ConfigKey {
    SERVER_URL("paygate-server-url"),
}

/** Where the sync server is, when the application's settings leave it blank. */
enum class SyncServerKey(override val key: String) : ConfigKey {
    SYNC_SERVER_URL("sync-server-url"),
}
