package ai.garrovio.types.api.auth

import ai.garrovio.tools.config.AppClientType
import kotlinx.serialization.Serializable

/** Sign-in settings: the authorization server, this app's client and where it runs. */
@Serializable
data class AuthConfig(
    val authorizationServerUrl: String,
    val clientId: String,
    val redirectUri: String,
    val clientType: AppClientType,
    val appUrl: String,
    val checkApiKey: String,
    val isDevEnvironment: Boolean,
) {
    /** The app keeps the signed-in user's tokens itself, except in the cloud, where each call brings them. */
    val enabledTokenStore: Boolean get() = clientType != AppClientType.CLOUD
}
