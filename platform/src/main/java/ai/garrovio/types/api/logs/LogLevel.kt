package ai.garrovio.types.api.logs

import kotlinx.serialization.Serializable

/** The level of a log message sent by the front end. */
@Serializable
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
