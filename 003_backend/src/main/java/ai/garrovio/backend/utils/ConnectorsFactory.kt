/*
 * Builds a ConnectorMeta from a URL-style connection string, choosing a Postgres or Snowflake
 * parser by a substring match on the whole string. Each private parser reads credentials from the
 * URL user-info first and falls back to `user` and `password` query parameters, throwing
 * IllegalArgumentException if neither is present. The public function then copies the parsed
 * fields into a new ConnectorMeta that carries the caller's name and id, so the parsers' fixed
 * names never reach the result.
 */
package ai.garrovio.backend.utils

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.ConnectorId
import io.ktor.http.Url
import io.ktor.util.toMap

fun createConnectorMetaFromConnectionString(
    name: String,
    connectionString: String,
    connectorId: ConnectorId = ConnectorId.new,
): ConnectorMeta {
    // "postgres" is checked first, so a string containing both words is parsed as Postgres; a
    // string with neither word yields null, and the elvis turns that into an IllegalStateException
    // through error.
    val connectorConfig =
        when {
            "postgres" in connectionString -> {
                createPostgresMetaFromConnectionString(connectionString)
            }

            "snowflake" in connectionString -> {
                createSnowflakeMetaFromConnectionString(connectionString)
            }

            else -> {
                null
            }
        } ?: error("currently we support only postgresql and snowflake")

    // The meta is rebuilt rather than returned as parsed so that name and connectorId come from
    // the arguments; connectorId defaults to ConnectorId.new when omitted.
    return ConnectorMeta(
        name,
        connectorConfig.type,
        connectorConfig.username,
        connectorConfig.password,
        connectorConfig.host,
        connectorConfig.port,
        connectorConfig.params,
        connectorId,
    )
}

private fun createPostgresMetaFromConnectionString(connectionString: String): ConnectorMeta {
    val connectionUrl = Url(connectionString)

    val username =
        connectionUrl.user
            ?: (
                connectionUrl.parameters["user"]
                    ?: throw IllegalArgumentException("user should be set")
            )
    val password =
        connectionUrl.password
            ?: (
                connectionUrl.parameters["password"]
                    ?: throw IllegalArgumentException("password should be set")
            )

    val dbName =
        connectionUrl.rawSegments.filter { it.isNotBlank() }.getOrNull(0)
            ?: throw IllegalArgumentException("db should be set")

    return ConnectorMeta(
        name = "Postgres Test Fake Connector",
        type = ConnectorType.Postgres,
        username = username,
        password = password,
        host = connectionUrl.host,
        port = connectionUrl.port,
        params =
            connectionUrl.parameters.toMap()
                .toMutableMap()
                .apply {
                    // Replaces any db query parameter with the path-derived name, stored as a
                    // one-element list to fit the multi-valued parameter map.
                    put("db", listOf(dbName))
                },
    )
}

private fun createSnowflakeMetaFromConnectionString(connectionString: String): ConnectorMeta {
    val connectionUrl = Url(connectionString)

    val username =
        connectionUrl.user
            ?: (
                connectionUrl.parameters["user"]
                    ?: throw IllegalArgumentException("user should be set")
            )
    val password =
        connectionUrl.password
            ?: (
                connectionUrl.parameters["password"]
                    ?: throw IllegalArgumentException("password should be set")
            )

    // Unlike the Postgres parser, no database is read from the path; the query parameters pass
    // through unchanged.
    return ConnectorMeta(
        name = "Snowflake Test Fake Connector",
        type = ConnectorType.Snowflake,
        username = username,
        password = password,
        host = connectionUrl.host,
        port = connectionUrl.port,
        params = connectionUrl.parameters.toMap(),
    )
}
