/*
 * Builds "Ping <serviceName> server received successfully" on each invoke, so formatting waits
 * until called.
 */
package ai.garrovio.backend.dimodules

class AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x4(
    private val serviceName: String
) : () -> Any {
    override fun invoke(): Any = "Ping $serviceName server received successfully"
}
