/*
 * Suspending supplier that returns the same fixed authorization-error message on every call.
 */
package ai.garrovio.backend.api.auth

internal class AuthRoutingAuthClosure2x1 : suspend () -> String {
    override suspend fun invoke(): String =
        "Authorization Error, may be you don't have sufficient role. Please contact support."
}
