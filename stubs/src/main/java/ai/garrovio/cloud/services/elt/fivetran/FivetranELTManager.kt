// Stands in for the Fivetran ELT manager: each user's connectors live in a Fivetran group of their
// own, whose destination is the user's ELT destination database.
package ai.garrovio.cloud.services.elt.fivetran

import ai.garrovio.cloud.services.elt.ExternalELTConnectorSource
import ai.garrovio.cloud.services.elt.ExternalELTManager
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchema
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemasConfig
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class FivetranELTManager(private val fivetran: FivetranClient) : ExternalELTManager {
    private val groupIds = ConcurrentHashMap<String, String>()

    override suspend fun setupConnectorByPreview(
        userId: String,
        preview: ConnectorMetaPreview,
        schema: String,
    ): CreateExternalConnectorPayload {
        val connector = fivetran.post(
            "connectors",
            jsonOf(
                "service" to preview.id,
                "group_id" to groupId(userId),
                "paused" to true,
                "config" to jsonOf("schema" to schema),
                "connect_card_config" to jsonOf(),
            ),
        )
        return CreateExternalConnectorPayload(
            externalConnectorId = requireNotNull(connector.string("id")) { "Fivetran gave no connector id" },
            schemaName = connector.string("schema") ?: schema,
            service = preview.id,
            externalAuthorizationUrl = connector.obj("connect_card").string("uri"),
            icon = preview.icon,
        )
    }

    override suspend fun getUserConnectors(userId: String, destination: ConnectorMeta?): List<ConnectorMeta> {
        if (destination == null) return emptyList()
        val connectors = fivetran.getAll("groups/${groupId(userId)}/connectors")
        val icons = if (connectors.isEmpty()) emptyMap() else connectorTypeIcons()
        return connectors.map { connector ->
            val service = connector.string("service").orEmpty()
            destination.externalEltDelegate.createExternalElt(
                externalConnectorId = connector.string("id").orEmpty(),
                schemaName = connector.string("schema").orEmpty(),
                service = service,
                externalAuthorizationUrl = connector.obj("connect_card").string("uri"),
                icon = icons[service],
                userId = userId,
            ).withStateOf(connector)
        }
    }

    override suspend fun refreshConnectorMeta(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta =
        connectorMeta.withStateOf(fivetran.get("connectors/${connectorMeta.externalEltDelegate.externalEltConnectorId}"))

    override suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String): ELTConnectorSettings {
        val connector = fivetran.get("connectors/$externalConnectorId")
        val schemas = fivetran.get("connectors/$externalConnectorId/schemas").obj("schemas")
        return ELTConnectorSettings(
            paused = connector.isPaused(),
            eltConnectorSchemasConfig = ELTConnectorSchemasConfig(
                schemas.mapValues { (_, schema) ->
                    val fields = schema as JsonObject
                    ELTConnectorSchema(
                        enabled = fields["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
                        nameInDatabase = fields.string("name_in_destination").orEmpty(),
                    )
                }
            ),
        )
    }

    override suspend fun modifyConnector(userId: String, externalConnectorId: String, settings: ELTConnectorSettings) {
        fivetran.patch("connectors/$externalConnectorId", jsonOf("paused" to settings.paused))
        val schemas = settings.eltConnectorSchemasConfig.schemas
        if (schemas.isNotEmpty()) {
            fivetran.patch(
                "connectors/$externalConnectorId/schemas",
                jsonOf("schemas" to JsonObject(schemas.mapValues { (_, schema) -> jsonOf("enabled" to schema.enabled) })),
            )
        }
    }

    override suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean =
        fivetran.patch("connectors/$externalConnectorId", jsonOf("paused" to true)).isPaused()

    override suspend fun startSync(userId: String, externalConnectorId: String) {
        fivetran.patch("connectors/$externalConnectorId", jsonOf("paused" to false))
        fivetran.post("connectors/$externalConnectorId/sync", jsonOf("force" to true))
    }

    override suspend fun deleteConnector(userId: String, externalConnectorId: String) {
        fivetran.delete("connectors/$externalConnectorId")
    }

    override suspend fun getUserDestination(userId: String): ConnectorMeta? {
        val groupId = findGroupId(userId) ?: return null
        val destination = try {
            fivetran.get("destinations/$groupId")
        } catch (e: IllegalStateException) {
            logger.info { "No Fivetran destination for group $groupId: ${e.message}" }
            return null
        }
        val config = destination.obj("config")
        val type = if (destination.string("service") == SNOWFLAKE) ConnectorType.Snowflake else ConnectorType.Postgres
        return ConnectorMeta(
            name = "Fivetran destination",
            type = type,
            username = config.string("user").orEmpty(),
            host = config.string("host").orEmpty(),
            port = config.string("port")?.toIntOrNull() ?: 0,
        ).withParam("db", config.string("database"))
    }

    override suspend fun setUserDestination(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta {
        fivetran.post(
            "destinations",
            jsonOf(
                "group_id" to groupId(userId),
                "service" to if (connectorMeta.type == ConnectorType.Snowflake) SNOWFLAKE else POSTGRES,
                "time_zone_offset" to "0",
                "trust_certificates" to true,
                "config" to jsonOf(
                    "host" to connectorMeta.host,
                    "port" to connectorMeta.port,
                    "database" to connectorMeta.dbName,
                    "user" to connectorMeta.username,
                    "password" to connectorMeta.password,
                ),
            ),
        )
        return connectorMeta
    }

    override suspend fun unsetUserDestination(userId: String) {
        val groupId = findGroupId(userId) ?: return
        fivetran.delete("destinations/$groupId")
    }

    /** The user's group, made when they have none yet. */
    private suspend fun groupId(userId: String): String =
        findGroupId(userId) ?: fivetran.post("groups", jsonOf("name" to groupName(userId))).string("id")
            .let { requireNotNull(it) { "Fivetran gave no group id" } }
            .also { groupIds[userId] = it }

    private suspend fun findGroupId(userId: String): String? =
        groupIds[userId] ?: fivetran.getAll("groups")
            .firstOrNull { it.string("name") == groupName(userId) }
            ?.string("id")
            ?.also { groupIds[userId] = it }

    /** Group names hold only letters, digits and underscores, and start with a letter. */
    private fun groupName(userId: String) = "garrovio_" + userId.replace(Regex("[^A-Za-z0-9_]"), "_")

    private fun JsonObject.isPaused() = this["paused"]?.jsonPrimitive?.booleanOrNull ?: false

    /** The icon of each connector kind (service) of Fivetran's catalog. */
    private suspend fun connectorTypeIcons(): Map<String?, String?> =
        fivetran.getAll("metadata/connector-types").associate { it.string("id") to it.string("icon_url") }

    /**
     * The connector in the state Fivetran gives: paused or not, and ready once its setup is connected and it
     * has synced. The listings stop asking Fivetran about a ready connector, so a paused one is not ready:
     * they keep asking until it runs again.
     */
    private fun ConnectorMeta.withStateOf(connector: JsonObject): ConnectorMeta {
        val paused = connector.isPaused()
        val ready = !paused && connector.obj("status").string("setup_state") == CONNECTED && connector.string("succeeded_at") != null
        return externalEltDelegate.setStatus(ready = ready, paused = paused)
    }

    private companion object {
        const val POSTGRES = "postgres_warehouse"
        const val SNOWFLAKE = "snowflake"
        const val CONNECTED = "connected"
        private val logger = KotlinLogging.logger {}
    }
}

/** The connector kinds of Fivetran's catalog. */
class FivetranConnectorSource(private val fivetran: FivetranClient) : ExternalELTConnectorSource {
    override val sourceType = MetaPreviewSourceType.FIVETRAN

    override suspend fun connectorMetaPreview(): List<ConnectorMetaPreview> =
        fivetran.getAll("metadata/connector-types").map { service ->
            ConnectorMetaPreview(
                id = service.string("id").orEmpty(),
                label = service.string("name").orEmpty(),
                sourceType = MetaPreviewSourceType.FIVETRAN,
                icon = service.string("icon_url"),
            )
        }
}
