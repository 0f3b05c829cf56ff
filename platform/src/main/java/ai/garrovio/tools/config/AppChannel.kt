package ai.garrovio.tools.config

/** Release channel the app is built for; public channels are LATEST, BETA and NIGHTLY. */
enum class AppChannel {
    DEV,
    LATEST,
    BETA,
    NIGHTLY,
}
