/*
 * Returns "Failed to ping <serviceName> server", formatted only when invoke is called.
 */
package ai.garrovio.backend.dimodules

class AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x5(
    private val serviceName: String
) : () -> Any {
    override fun invoke(): Any = "Failed to ping $serviceName server"
}
