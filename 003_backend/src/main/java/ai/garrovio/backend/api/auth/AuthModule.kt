/*
 * Wires authentication into Kodein DI. One module builds a Ktor bearer-auth provider that reads
 * tokens from the TokenStore and, when asked to refresh, exchanges them through the OAuth2
 * authenticator and stores the result. The other module binds the authentication service and
 * imports the user and share manager modules it draws on.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.backend.dataflow.share.shareManagerModule
import ai.garrovio.backend.dataflow.store.TokenStore
import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.authenticator.userManagerModule
import ai.garrovio.types.api.auth.OAuth2Token
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val authEnvModule = DI.Module("authEnv") {

    // As a singleton, one provider instance is shared by every client that resolves it from this
    // container.
    bind<BearerAuthProvider>() with singleton {
        // These delegates resolve lazily, so the store and authenticator are looked up only when a
        // token lambda first runs.
        val tokenStore by di.instance<TokenStore>()
        val authenticator by di.instance<GarrovioOAuth2Authenticator>()

        BearerAuthProvider(
            refreshTokens = {
                val oAuth2Token = tokenStore.load() as OAuth2Token?
                if (oAuth2Token != null) {
                    val refreshToken = authenticator.refreshToken(
                        accessToken = oAuth2Token.accessToken,
                        refreshToken = oAuth2Token.refreshToken
                    )
                    // Saved before returning, so a later loadTokens call reads the refreshed pair
                    // rather than the stale one.
                    tokenStore.save(refreshToken)
                    BearerTokens(
                        accessToken = refreshToken.accessToken,
                        refreshToken = refreshToken.refreshToken
                    )
                } else {
                    // With nothing stored there is no refresh token to exchange, so null is
                    // returned.
                    null
                }
            },
            loadTokens = {
                val oAuth2Token = tokenStore.load() as OAuth2Token?
                oAuth2Token?.let {
                    BearerTokens(
                        accessToken = oAuth2Token.accessToken,
                        refreshToken = oAuth2Token.refreshToken
                    )
                }
            },
            realm = null
        )
    }

}

val authModule = DI.Module("auth") {
    import(userManagerModule)
    import(shareManagerModule)

    bind<AuthenticationService>() with singleton {
        // The seven arguments are each resolved by type in constructor order, so every parameter
        // type needs a binding reachable from this module.
        AuthenticationServiceImpl(
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance(),
            instance()
        )
    }
}
