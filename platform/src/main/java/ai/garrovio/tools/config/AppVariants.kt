package ai.garrovio.tools.config

/** Product variants the backend serves, matched by app name. */
enum class AppVariants {
    Tabula,
}
