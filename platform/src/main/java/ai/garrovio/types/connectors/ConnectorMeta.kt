package ai.garrovio.types.connectors

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/**
 * A stored database connector: how to reach the database, and, in [params], its extra settings
 * (the query parameters of its connection string, and the `eec_` keys of external ELT connectors).
 */
@Serializable
data class ConnectorMeta(
    val name: String,
    val type: ConnectorType,
    val username: String = "",
    val password: String = "",
    val host: String = "",
    val port: Int = 0,
    val params: Map<String, List<String>> = emptyMap(),
    val connectorId: ConnectorId = ConnectorId.new,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<ConnectorId> {
    override val id: ConnectorId get() = connectorId

    val dbName: String? get() = getSingleValue("db")

    /** Identifies the database reached, without the credentials. */
    val connectionString: String get() = "${type.name.lowercase()}://$username@$host:$port/${dbName.orEmpty()}"

    val sourceType: ConnectorSourceType
        get() = if (getSingleValue(EEC_CONNECTOR_ID) != null) ConnectorSourceType.ExternalElt else ConnectorSourceType.Database

    val isExternalEltConnector: Boolean get() = sourceType == ConnectorSourceType.ExternalElt

    /** Whether an external ELT service writes its connectors' data into this database. */
    val isExternalEltDestination: Boolean get() = getSingleValue(EEC_DESTINATION).toBoolean()

    val postgresDelegate: PostgresDelegate get() = PostgresDelegate(this)
    val snowflakeDelegate: SnowflakeDelegate get() = SnowflakeDelegate(this)
    val externalEltDelegate: ExternalEltDelegate get() = ExternalEltDelegate(this)

    fun getSingleValue(key: String): String? = params[key]?.firstOrNull()

    fun withParam(key: String, value: String?): ConnectorMeta =
        copy(params = if (value == null) params - key else params + (key to listOf(value)))

    override fun withId(id: Int): ConnectorMeta = copy(connectorId = ConnectorId.build(id))

    fun display(): String = "Connector(${connectorId.id}, $name, ${type.name})"

    /**
     * The catalog and schema that hold the application's system tables and functions:
     * the `system_catalog` and `system_schema` parameters, else the database's own catalog and `GARROVIO_AI`.
     */
    fun systemSchema(): Pair<String?, String> {
        val catalog = getSingleValue("system_catalog") ?: if (type == ConnectorType.Snowflake) dbName else null
        val schema = getSingleValue("system_schema")
            ?: if (type == ConnectorType.Snowflake) DEFAULT_SYSTEM_SCHEMA else DEFAULT_SYSTEM_SCHEMA.lowercase()
        return catalog to schema
    }

    /** Whether both connectors reach the same database as the same user. */
    fun compareByConnection(other: ConnectorMeta): Boolean =
        type == other.type && host == other.host && port == other.port && dbName == other.dbName && username == other.username

    /** Whether both connectors read the same schema of the same database. */
    fun compareBySchema(other: ConnectorMeta): Boolean =
        compareByConnection(other) && getSingleValue(EEC_SCHEMA_PREFIX) == other.getSingleValue(EEC_SCHEMA_PREFIX)

    companion object {
        const val DEFAULT_SYSTEM_SCHEMA = "GARROVIO_AI"
        internal const val EEC_CONNECTOR_ID = "eec_connector_id"
        internal const val EEC_DESTINATION = "eec_destination"
        internal const val EEC_SCHEMA_PREFIX = "eec_schema_prefix"

        /** Stands for an unknown connector. */
        val EMPTY = ConnectorMeta(name = "", type = ConnectorType.LocalFile, connectorId = ConnectorId.empty)
    }
}

/** The JDBC view of a PostgreSQL connector. */
class PostgresDelegate(private val meta: ConnectorMeta) {
    fun connectionUrl(dbName: String = meta.dbName.orEmpty()): String =
        "jdbc:postgresql://${meta.host}:${meta.port}/$dbName"
}

/** The JDBC view of a Snowflake connector: its parameters (db, warehouse, role, ...) go into the URL. */
class SnowflakeDelegate(private val meta: ConnectorMeta) {
    fun connectionUrl(): String {
        val port = if (meta.port > 0) ":${meta.port}" else ""
        val query = meta.params.entries
            .filterNot { it.key.startsWith("eec_") || it.key.startsWith("system_") }
            .flatMap { (key, values) -> values.map { "$key=$it" } }
            .joinToString("&")
        return "jdbc:snowflake://${meta.host}$port/?$query"
    }
}

/**
 * The external ELT state of a connector, kept in its `eec_` parameters.
 * Each change gives a new [ConnectorMeta].
 */
class ExternalEltDelegate(private val meta: ConnectorMeta) {
    val externalEltConnectorId: String get() = meta.getSingleValue(ConnectorMeta.EEC_CONNECTOR_ID).orEmpty()
    val isActivated: Boolean get() = meta.getSingleValue(ACTIVATED).toBoolean()
    val isReady: Boolean get() = meta.getSingleValue(READY).toBoolean()
    val isPaused: Boolean get() = meta.getSingleValue(PAUSED).toBoolean()

    fun setPaused(): ConnectorMeta = meta.withParam(PAUSED, "true")

    /** The connector in the state the external ELT service gives: whether its data is ready, whether it is paused. */
    fun setStatus(ready: Boolean, paused: Boolean): ConnectorMeta =
        meta.withParam(READY, ready.toString()).withParam(PAUSED, paused.toString())

    fun setStatusNotReadyAndPause(paused: Boolean): ConnectorMeta = setStatus(ready = false, paused = paused)

    fun setSingleSchemaName(schemaName: String): ConnectorMeta = meta.withParam(ConnectorMeta.EEC_SCHEMA_PREFIX, schemaName)

    fun setAsExternalELTDestination(): ConnectorMeta = meta.withParam(ConnectorMeta.EEC_DESTINATION, "true")

    fun setAsDatabaseDestination(): ConnectorMeta = meta.withParam(ConnectorMeta.EEC_DESTINATION, null)

    fun activateELT(): ConnectorMeta = meta.withParam(ACTIVATED, "true")

    /** Activates this connector in place of an existing one, keeping that one's id and name. */
    fun setupNewELTConnectorByExisting(connectorId: ConnectorId, name: String): ConnectorMeta =
        activateELT().copy(connectorId = connectorId, name = name)

    /** A new connector, on this destination database, for the schema an external ELT connector fills. */
    fun createExternalElt(
        externalConnectorId: String,
        schemaName: String,
        service: String,
        externalAuthorizationUrl: String?,
        icon: String?,
        userId: String,
    ): ConnectorMeta = meta.copy(
        name = service,
        connectorId = ConnectorId.new,
        permissions = Permissions.create(userId),
    )
        .withParam(ConnectorMeta.EEC_DESTINATION, null)
        .withParam(ConnectorMeta.EEC_CONNECTOR_ID, externalConnectorId)
        .withParam(ConnectorMeta.EEC_SCHEMA_PREFIX, schemaName)
        .withParam(SERVICE, service)
        .withParam(AUTHORIZATION_URL, externalAuthorizationUrl)
        .withParam(ICON, icon)
        .withParam(ACTIVATED, "false")
        .withParam(READY, "false")

    private companion object {
        const val ACTIVATED = "eec_activated"
        const val READY = "eec_ready"
        const val PAUSED = "eec_paused"
        const val SERVICE = "eec_service"
        const val AUTHORIZATION_URL = "eec_authorization_url"
        const val ICON = "eec_icon"
    }
}
