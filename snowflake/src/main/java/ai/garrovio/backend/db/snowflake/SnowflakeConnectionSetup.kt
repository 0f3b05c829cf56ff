package ai.garrovio.backend.db.snowflake

import ai.garrovio.types.connectors.ConnectorMeta
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.util.Collections
import java.util.WeakHashMap

internal val logger = KotlinLogging.logger { }

/** The driver connections already set up, behind the pool's proxies. */
private val setUpConnections: MutableSet<Connection> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

/** The functions already created, by connection URL and schema. */
private val createdUdfs: MutableSet<String> = Collections.synchronizedSet(HashSet())

/**
 * Sets up the session of a connection to the Snowflake database of [connectorMeta], once per driver connection:
 * results come as JSON (the driver's Arrow format needs JVM options this server does not set), times in UTC,
 * quoted identifiers keep their case, and the queries are tagged with the connector.
 */
fun snowflakeConnectionSetup(connectorMeta: ConnectorMeta, connection: Connection) {
    val physical = runCatching { connection.unwrap(Connection::class.java) }.getOrDefault(connection)
    if (physical in setUpConnections) return
    val tag = "garrovio:${connectorMeta.connectorId.id}".replace("'", "''")
    connection.createStatement().use {
        it.execute(
            "ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT = 'JSON' TIMEZONE = 'UTC' " +
                "QUOTED_IDENTIFIERS_IGNORE_CASE = FALSE QUERY_TAG = '$tag'"
        )
    }
    setUpConnections.add(physical)
}

/** [name] as a quoted Snowflake identifier, its case kept. */
internal fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

/** The quoted path of the schema [schemaName] of [catalogName]. */
internal fun schemaPath(schemaName: String, catalogName: String?): String =
    listOfNotNull(catalogName?.takeIf { it.isNotEmpty() }, schemaName).joinToString(".") { quoteIdentifier(it) }

/** Forgets that the functions of [schema] (a [schemaPath]) were created, once the schema is dropped. */
internal fun forgetSnowflakeUdfs(schema: String) {
    createdUdfs.removeIf { it.endsWith("|$schema") }
}

/**
 * Creates, when missing, the schema [schemaName] of [catalogName] and the functions the dialect calls there:
 * `GARROVIO_REGEXP_SPLIT(text, delimiter pattern, flags, max chunks)`, the text split by a regular expression
 * into an array, the remainder kept whole in the last of at most `max chunks` elements (0: no limit).
 */
internal fun createSnowflakeUdfs(connection: Connection, schemaName: String, catalogName: String?) {
    val schema = schemaPath(schemaName, catalogName)
    val key = connection.metaData.url + "|" + schema
    if (key in createdUdfs) return
    connection.createStatement().use { statement ->
        statement.execute("CREATE SCHEMA IF NOT EXISTS $schema")
        statement.execute(
            """
            CREATE FUNCTION IF NOT EXISTS $schema.${SnowflakeNamespace.regexp_split}(STR VARCHAR, DELIMITER VARCHAR, FLAGS VARCHAR, MAX_CHUNKS FLOAT)
            RETURNS ARRAY
            LANGUAGE JAVASCRIPT
            AS ${'$'}${'$'}
                if (STR === null || STR === undefined) return null;
                var flags = (FLAGS || '').replace(/[^imsu]/g, '') + 'g';
                var limit = MAX_CHUNKS > 0 ? MAX_CHUNKS : Infinity;
                var re = new RegExp(DELIMITER, flags);
                var result = [];
                var last = 0;
                var m;
                while (result.length < limit - 1 && (m = re.exec(STR)) !== null) {
                    if (m[0].length === 0) { re.lastIndex++; continue; }
                    result.push(STR.substring(last, m.index));
                    last = m.index + m[0].length;
                }
                result.push(STR.substring(last));
                return result;
            ${'$'}${'$'}
            """.trimIndent()
        )
    }
    createdUdfs.add(key)
    logger.debug { "Snowflake functions are set up in $schema" }
}
