package ai.garrovio.tools.config

/** Where the app runs: the embedded desktop app, the cloud, an AWS Marketplace install, or a developer's run. */
enum class AppClientType {
    /**
     * Declaration order sets the ordinals; reordering changes them.
     */
    EMBEDDED,
    CLOUD,
    AWS_MARKETPLACE,
    DEVELOPMENT,
}
