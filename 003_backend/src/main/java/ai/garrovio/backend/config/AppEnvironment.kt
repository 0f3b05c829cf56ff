/*
 * Builds typed configuration objects from the Ktor application environment. Simple settings are
 * read key by key with stringConfig and converted with toBoolean or toInt. Larger settings start
 * from a default instance, which is passed to mergeConfig together with its serializer, a key
 * namespace and the environment config.
 */
package ai.garrovio.backend.config

import ai.garrovio.backend.common.config.mergeConfig
import ai.garrovio.backend.common.config.stringConfig
import ai.garrovio.backend.db.common.connectors.ConnectorConfig
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionManagerAuthConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.dataSources.s3.AwsS3Config
import ai.garrovio.paygate.client.PaygateServerConfig
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.SyncServerConfig
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.ConnectorId
import io.ktor.server.application.ApplicationEnvironment

/**
 * Auth values come from the auth namespace, except checkApiKey, which is read from subscription.
 * devAuth becomes true only when its text is "true" in any letter case.
 */
fun ApplicationEnvironment.asAuthConfig(developmentMode: Boolean): AuthConfig =
    AuthConfig(
        authorizationServerUrl = stringConfig("auth.authorizationServerUrl"),
        clientId = stringConfig("auth.clientId"),
        redirectUri = stringConfig("auth.redirectUri"),
        clientType = this.appClientType(developmentMode),
        appUrl = stringConfig("auth.appUrl"),
        checkApiKey = stringConfig("subscription.checkApiKey"),
        isDevEnvironment = stringConfig("auth.devAuth").toBoolean(),
    )

/**
 * Branches are tried in order, so developmentMode overrides both flags and the marketplace flag
 * overrides the cloud flag. With isAwsMarketplace "true" and isCloudVersion "true" the result is
 * AWS_MARKETPLACE. With neither flag set it is EMBEDDED.
 */
fun ApplicationEnvironment.appClientType(developmentMode: Boolean) =
    when {
        developmentMode -> AppClientType.DEVELOPMENT
        this.stringConfig("auth.isAwsMarketplace").toBoolean() -> AppClientType.AWS_MARKETPLACE
        this.stringConfig("auth.isCloudVersion").toBoolean() -> AppClientType.CLOUD
        else -> AppClientType.EMBEDDED
    }

fun ApplicationEnvironment.asConnectorConfig(): ConnectorConfig =
    ConnectorConfig(stringConfig("db.isEmbedded").toBoolean())

/**
 * Only type, credentials, host and port come from the db keys, while name and connectorId are
 * fixed here. A port that is not an integer makes toInt throw NumberFormatException.
 */
fun ApplicationEnvironment.asConnectorMeta(): ConnectorMeta =
    ConnectorMeta(
        name = "",
        connectorId = ConnectorId.empty,
        type = ConnectorType.fromString(stringConfig("db.type")),
        username = stringConfig("db.username"),
        password = stringConfig("db.password"),
        host = stringConfig("db.host"),
        port = stringConfig("db.port").toInt(),
    )

fun ApplicationEnvironment.asSyncServerConfig(): SyncServerConfig =
    SyncServerConfig().mergeConfig(SyncServerConfig.serializer(), namespace = "syncServer", config)

fun ApplicationEnvironment.asPaygateServerConfig(): PaygateServerConfig =
    PaygateServerConfig().mergeConfig(PaygateServerConfig.serializer(), namespace = "paygate", config)

fun ApplicationEnvironment.asS3Config(): AwsS3Config = AwsS3Config().mergeConfig(AwsS3Config.serializer(), namespace = "s3", config)

/**
 * Unlike the other merged configs, this one starts from FivetranClientConfig.empty() rather than a
 * no-argument constructor.
 */
fun ApplicationEnvironment.asFivetranConfig(): FivetranClientConfig = FivetranClientConfig.empty().mergeConfig(
    FivetranClientConfig.serializer(),
    namespace = "fivetran",
    config,
)

fun ApplicationEnvironment.asFusionAuthConfig(): FusionManagerAuthConfig = FusionManagerAuthConfig().mergeConfig(
    FusionManagerAuthConfig.serializer(),
    namespace = "fusionManager",
    config,
)
