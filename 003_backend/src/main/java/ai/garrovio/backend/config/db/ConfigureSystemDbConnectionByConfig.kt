/*
 * Opens an Exposed JDBC connection to PostgreSQL using settings read from the application
 * environment under a named section, "db.sync" by default, and sets a default schema only when the
 * section names one.
 */
package ai.garrovio.backend.config.db

import ai.garrovio.backend.common.config.asDbConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.ApplicationEnvironment
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Schema
import org.jetbrains.exposed.v1.jdbc.Database

private val logger = KotlinLogging.logger {}

fun configureSystemDbConnectionByConfig(
    environment: ApplicationEnvironment,
    dbConfigName: String = "db.sync"
): Database {
    val dbConfig = environment.asDbConfig(dbConfigName)
    // A null schema leaves config null, so the connection is made without a DatabaseConfig.
    val config = dbConfig.schema?.let {
        DatabaseConfig {
            this.defaultSchema = Schema(it)
        }
    }
    val url = dbConfig.postgresURL()
    logger.info { "Connect to $dbConfig: $url" }
    return Database.connect(
        url = url,
        user = dbConfig.username,
        password = dbConfig.password,
        setupConnection = {},
        databaseConfig = config
    )
}
