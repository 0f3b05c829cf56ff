/*
 * Builds a DbConfig from the named sub-section of the application config, reading five required
 * keys through stringOrError and one optional schema key.
 */
package ai.garrovio.backend.common.config

import ai.garrovio.backend.common.config.model.DbConfig
import io.ktor.server.application.ApplicationEnvironment
import io.ktor.server.config.tryGetString

fun ApplicationEnvironment.asDbConfig(name: String): DbConfig {
    val config = config.config(name)

    val host = config.stringOrError("host", "Database host is not specified")
    val port = config.stringOrError("port", "Database port is not specified")
    val database = config.stringOrError("database", "Database name is not specified")
    val username = config.stringOrError("username", "Database username is not specified")
    val password = config.stringOrError("password", "Database password is not specified")
    // A missing or blank schema becomes null, while any absent required key throws
    // IllegalArgumentException before DbConfig is built.
    val schema = config.tryGetString("schema")?.takeIf { it.isNotBlank() }

    return DbConfig(
        host = host,
        port = port,
        database = database,
        username = username,
        password = password,
        schema = schema,
    )
}
