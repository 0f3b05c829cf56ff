// Stands in for the paygate's resale of Fivetran, used when no Fivetran credentials are set: an unpaid
// account has no ELT connectors or destination and can't set any up; a paid one (a test's doing)
// reaches the Fivetran API through the paygate server.
package ai.garrovio.paygate.client.elt

import ai.garrovio.cloud.services.elt.ExternalELTConnectorSource
import ai.garrovio.cloud.services.elt.ExternalELTManager
import ai.garrovio.cloud.services.elt.fivetran.FivetranClient
import ai.garrovio.cloud.services.elt.fivetran.FivetranConnectorSource
import ai.garrovio.cloud.services.elt.fivetran.FivetranELTManager
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.paygate.client.PaygateAccount
import ai.garrovio.paygate.client.PaygateServerConfig
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val paidELTModule = DI.Module("paidELTModule") {
    bind<FivetranClient>() with singleton {
        val paygate: PaygateServerConfig = instance()
        FivetranClient(FivetranClientConfig(url = "${paygate.url.trimEnd('/')}/elt", apiKey = paygate.apiKey))
    }
    bind<ExternalELTManager>() with singleton { PaidELTManager(instance(), FivetranELTManager(instance())) }
    bind<ExternalELTConnectorSource>() with singleton { PaidELTConnectorSource(instance(), FivetranConnectorSource(instance())) }
}

/** The [elt] manager of the paygate, for a paid account only. */
class PaidELTManager(
    private val account: PaygateAccount,
    private val elt: ExternalELTManager,
) : ExternalELTManager {
    override suspend fun getUserConnectors(userId: String, destination: ConnectorMeta?): List<ConnectorMeta> =
        if (account.hasEltTokens()) elt.getUserConnectors(userId, destination) else emptyList()

    override suspend fun getUserDestination(userId: String): ConnectorMeta? =
        if (account.hasEltTokens()) elt.getUserDestination(userId) else null

    override suspend fun setupConnectorByPreview(userId: String, preview: ConnectorMetaPreview, schema: String): CreateExternalConnectorPayload =
        paidElt().setupConnectorByPreview(userId, preview, schema)

    override suspend fun refreshConnectorMeta(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta =
        paidElt().refreshConnectorMeta(userId, connectorMeta)

    override suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String): ELTConnectorSettings =
        paidElt().fetchConnectorSettings(userId, externalConnectorId)

    override suspend fun modifyConnector(userId: String, externalConnectorId: String, settings: ELTConnectorSettings) =
        paidElt().modifyConnector(userId, externalConnectorId, settings)

    override suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean =
        paidElt().pauseConnector(userId, externalConnectorId)

    override suspend fun startSync(userId: String, externalConnectorId: String) =
        paidElt().startSync(userId, externalConnectorId)

    override suspend fun deleteConnector(userId: String, externalConnectorId: String) =
        paidElt().deleteConnector(userId, externalConnectorId)

    override suspend fun setUserDestination(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta =
        paidElt().setUserDestination(userId, connectorMeta)

    override suspend fun unsetUserDestination(userId: String) =
        paidElt().unsetUserDestination(userId)

    private fun paidElt(): ExternalELTManager {
        account.requireEltTokens()
        return elt
    }
}

/** The connector kinds the paygate resells, for a paid account only. */
class PaidELTConnectorSource(
    private val account: PaygateAccount,
    private val source: ExternalELTConnectorSource,
) : ExternalELTConnectorSource {
    override val sourceType = MetaPreviewSourceType.FIVETRAN

    override suspend fun connectorMetaPreview(): List<ConnectorMetaPreview> {
        account.requireEltTokens()
        return source.connectorMetaPreview()
    }
}
