/*
 * Builds "Ping <serviceName> server" fresh on each invoke, so nothing is formatted until called.
 */
package ai.garrovio.backend.dimodules

class AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x1(
    private val serviceName: String,
) : () -> Any {
    override fun invoke(): Any = "Ping $serviceName server"
}
