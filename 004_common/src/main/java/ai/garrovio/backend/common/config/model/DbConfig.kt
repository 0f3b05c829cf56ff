/*
 * Holds database connection settings and builds a PostgreSQL JDBC URL that leaves out the
 * credentials and schema.
 */
package ai.garrovio.backend.common.config.model

data class DbConfig(
    val host: String,
    val port: String,
    val database: String,
    val username: String,
    val password: String,
    val schema: String? = null,
) {
    fun postgresURL(): String {
        return "jdbc:postgresql://$host:$port/$database"
    }
}
